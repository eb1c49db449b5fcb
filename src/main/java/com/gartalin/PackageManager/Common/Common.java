/*
 * Static helpers for a file manager. The main job is a background copy of files and folders that
 * reports progress to a Handler. copyFile resets the shared static counters, sums the byte size of
 * every source with GetAllSize, and starts a CopyRunnable thread. That thread calls the recursive
 * copy for each path, and copy updates copiedSize and totalPercent as it writes. copyFileCancel
 * sets a volatile flag that the thread checks between items and between buffers. The class also
 * deletes trees, reads partition sizes through StatFs, finds files by regex, opens text readers
 * held in shared static fields that ReleaseAll closes, and inverts colours.
 */
package com.gartalin.PackageManager.Common;

import android.content.res.Resources;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

public class Common
{
	private static  final String TAG = "Common";
	private static final boolean DEBUG = false; 
	public final static byte UTF_8_HEAD[] = { (byte) 0xef, (byte) 0xbb, (byte) 0xbf };
	public final static String UTF_8 = "UTF-8";
	public final static String GB2312 = "GB2312";
	public final static String CODE = "GB2312";
	public final static String ANSI = "ASCII";

	private static Resources res = null;
	private static FileInputStream stream = null;
	private static InputStreamReader input= null;
	private static BufferedReader reader= null;
	private static InputStream StrStream= null;
	public static int Cursize;
	
	public static Handler mHandler= null;
	/**
	 * Written by copyFileCancel on the caller's thread and read by the copy thread; volatile makes
	 * the write visible to the running loops.
	 */
	private static volatile boolean isCopyStop= false;
	/**
	 * Prefix put in front of a clashing destination name; copyFile adds a trailing space, so
	 * "Copy" gives "Copy b.txt".
	 */
	private static String Copy_name = null;
	private static boolean Overwrite = false;
	/**
	 * Message "what" codes sent to mHandler. Messages sent with sendMessage are queued, while
	 * handleMessage calls run straight away on the copy thread.
	 */
	public static final int COPY_START = 100;
	public static final int COPY_PERCENT = 101;
	public static final int COPY_ONEOK = 102;
	public static final int COPY_REFRESH_UI = 103;
	public static final int COPY_ONEERROR = 104;
	public static final int COPY_SPACE_LESS = 105;
	public static final int DELETE_ALL_OK = 106;
	public static final int DELETE_ALL_ERROR = 107;
	
	public static  int totalPercent =0;
	public static  int totalOnePercent =0;
	public static  long totalSize=0;
	public static  long copiedSize=0;
	public static  int test=0;
	/**
	 * Counts regular files under src, recursing into folders; folders themselves add nothing, and
	 * a path that is missing or unlistable adds 0.
	 */
	public  static   int  GetAllNum(String src)
	{
		int num =0;
		
		File srcFile = new File(src);
		
		if(srcFile.isDirectory())
		{
			if(src.charAt(src.length()-1) != '/'){
				src += "/";
			}

			File[] Child = srcFile.listFiles();
			for(int i=0; Child!=null && i<Child.length; i++)
			{
				num+= GetAllNum(Child[i].getAbsolutePath());
			}
			
		}
		else if(srcFile.isFile())
		{
			num++;
		}
		
		return num;
	}
	
	/**
	 * Sums the lengths of every regular file under src. copyFile uses the total as the basis for
	 * overall progress.
	 */
	public  static   long  GetAllSize(String src)
	{
		long size =0;
		
		File srcFile = new File(src);
		
		if(srcFile.isDirectory())
		{
			File[] Child = srcFile.listFiles();
			for(int i=0; Child!=null && i<Child.length; i++)
			{
				size+= GetAllSize(Child[i].getAbsolutePath());
			}
			
		}
		else if(srcFile.isFile())
		{
			size+=srcFile.length();
		}
		
		
		return size;
	}
	
	/**
	 * Copies each path into DesDir on a new thread and returns at once. All progress state is
	 * static, so this call resets the counters for one copy at a time.
	 */
	public static void copyFile(ArrayList<String> pasteList,String DesDir,boolean overwrite,Handler handler,String Copyname)
	{
		mHandler = handler;
		isCopyStop =false;
		Copy_name = Copyname+" ";
		test=0;
		totalPercent =0;
		copiedSize=totalSize=0;
		Overwrite	= overwrite;
		int len = pasteList.size();
		// The worker gets its own copy of the paths, so later changes to pasteList do not reach
		// it.
		ArrayList<String> list = new ArrayList<String>(0);

		for(int i=0;i<len;i++)
		{
			totalSize+= GetAllSize(pasteList.get(i));
			list.add(pasteList.get(i));
		} 
		// Bytes per whole percent.
		totalOnePercent=(int)(totalSize/100);
		
		new Thread(new CopyRunnable(list,DesDir)).start();
	}
	public static void copyFileCancel()
	{
		isCopyStop=true;
	}
	/**
	 * Copies the listed sources one after another. An IOException on one item is reported as
	 * COPY_ONEERROR and the loop moves on to the next item.
	 */
	private static class CopyRunnable  implements Runnable
	{

		private ArrayList<String> list;
		private  String Dst;
		
		public CopyRunnable(ArrayList<String> list,String Dst)
		{
			super();
			this.list=list;
			this.Dst=Dst;
		}

		@Override
		public void run() {
			int len = list.size();
			
			// An empty list has nothing to copy, so it is reported as an error unless the copy was
			// cancelled.
			if(mHandler!=null&&!isCopyStop&&len<=0)
			{
				mHandler.handleMessage(mHandler.obtainMessage(COPY_ONEERROR));
				Log.v(TAG,isCopyStop+" :COPY_ONEERROR: "+len);
			}
			
			for(int i=0;i<len;i++)
			{
				try 
				{
					if(isCopyStop)
						break;
					copy(list.get(i),Dst);
				} catch (IOException e) {
					e.printStackTrace();
					if(mHandler!=null&&!isCopyStop)
						mHandler.handleMessage(mHandler.obtainMessage(COPY_ONEERROR));
				}
			}
			list.clear();
			list=null;
		}

	}
	
	/**
	 * Recursively copies src into folder dst, keeping the last path segment as the name. Folders
	 * are recreated and their children copied; files are streamed in 4096-byte chunks with space
	 * checks, progress messages and a length check at the end.
	 */
	public  static   void  copy(String src,String dst) throws IOException 
	{
		String FileName;
		File srcFile = new File(src);
		File DstFile ;
		
		if(dst.charAt(dst.length()-1) != '/')
		{
			dst += "/";
		}
		
		if(srcFile.isDirectory())
		{
			if(src.charAt(src.length()-1) != '/'){
				src += "/";
			}
			// The search starts before the trailing '/', so "/sdcard/a/" yields "a/" and the new
			// folder becomes dst + "a/".
			FileName= src.substring(src.lastIndexOf('/',(src.length()-2))+1);
			
			DstFile = new File(dst+FileName);
			// A prefix is added only when the destination is the source folder itself and
			// Overwrite is off; otherwise the folder is reused or merged.
			while(DstFile.exists() && srcFile.getAbsolutePath().equals(DstFile.getAbsolutePath()) && !Overwrite)
			{
				FileName= Copy_name+FileName;
				DstFile = new File(dst+FileName);
			}
			
			DstFile.mkdir();
			File[] Child = srcFile.listFiles();
			for(int i=0; Child!=null && i<Child.length; i++)
			{
				// Skips the destination itself, so copying a folder into itself does not
				// recurse forever.
				if(Child[i].getAbsolutePath().equals(DstFile.getAbsolutePath()))
					continue;
				copy(Child[i].getAbsolutePath(),DstFile.getAbsolutePath());
			}
			// A folder, even an empty one, is done once its children are: the pane refreshes.
			if(mHandler!=null)
			{
				mHandler.removeMessages(COPY_REFRESH_UI);
				mHandler.sendMessageDelayed(mHandler.obtainMessage(COPY_REFRESH_UI,COPY_REFRESH_UI,COPY_REFRESH_UI) , 100);
			}
			return ;
		}
		
		FileName= src.substring(src.lastIndexOf('/')+1);
		DstFile = new File(dst + FileName);
		
		// With Overwrite the existing file is deleted once, unless it is the source itself; otherwise
		// the prefix is added until the name is free.
		while(DstFile.exists())
		{
			if(Overwrite && !srcFile.getAbsolutePath().equals(DstFile.getAbsolutePath()))
			{
				DstFile.delete();
				break;
				
			}
			FileName= Copy_name+FileName;
			DstFile = new File(dst + FileName);
		}

		// createNewFile fails if the name is still taken, so a file that could not be freed goes
		// to the error branch instead of being written.
		if(srcFile.exists() && srcFile.isFile() && srcFile.canRead() && DstFile.createNewFile())
		{
	
			InputStream in = new FileInputStream(srcFile);
			OutputStream out = new FileOutputStream(DstFile);
			int len;
			byte[] buf = new byte[4096];
			int fileCopiedSize=0;
			int  filePercent=0;
			// With a 409,600-byte file this is 4096 bytes per percent. A file under 100 bytes
			// gives 0, so every chunk sends a message.
			int fileOnePercent=in.available()/100;
	
			long freeSpace=Common.GetPathAvalibleSize(DstFile.getPath());
		
			//  目标空间不足
			if(freeSpace<in.available() &&freeSpace>0 )
			{
				if(mHandler!=null)
				{
					mHandler.removeMessages(Common.COPY_SPACE_LESS);
					mHandler.sendMessage(mHandler.obtainMessage(Common.COPY_SPACE_LESS,FileName));
				}
				in.close();
				out.close();
				DstFile.delete();
				return ;
			}
			if(mHandler!=null)
			{
				mHandler.removeMessages(COPY_START);
				mHandler.sendMessage(mHandler.obtainMessage(COPY_START,FileName));
			}
			while((len = in.read(buf)) > 0)
			{
				if(isCopyStop)
					break;
				out.write(buf, 0, len);

				copiedSize+=len;
				fileCopiedSize+=len;
				// The message carries the percent reached before the increment. In the
				// 409,600-byte example, chunk one (4096 > 0) sends 0 and chunk two (8192 > 4096)
				// sends 1.
				int num=fileOnePercent*filePercent;

				if(fileCopiedSize>num)
				{
					if(mHandler!=null)
					{
						mHandler.removeMessages(COPY_PERCENT);
						mHandler.sendMessage(mHandler.obtainMessage(COPY_PERCENT,filePercent,totalPercent));
					}
					filePercent++;
					if(copiedSize>totalOnePercent*totalPercent)
					{
						totalPercent++;
						// The overall percent moves by at most one step per progress step and is
						// held below 100.
						totalPercent=totalPercent>100?99:totalPercent;
					}
				}
			}
	
			in.close();
			out.flush();
			out.close();
			
			// A length mismatch, for example after a cancel broke the loop, deletes the partial
			// file, so no COPY_ONEOK is sent for it.
			if(srcFile.length()!=DstFile.length()&& DstFile.isFile())
			{
				DstFile.delete();
			}
			else
			{
				if(mHandler!=null&&!isCopyStop)
				{
					mHandler.handleMessage(mHandler.obtainMessage(COPY_ONEOK));
				}
			}
			if(mHandler!=null)
			{
				mHandler.removeMessages(COPY_REFRESH_UI);
				mHandler.sendMessageDelayed(mHandler.obtainMessage(COPY_REFRESH_UI,COPY_REFRESH_UI,COPY_REFRESH_UI) , 100);
			}
		}
		else
		{
			if(mHandler!=null&&!isCopyStop)
			{
				mHandler.handleMessage(mHandler.obtainMessage(COPY_ONEERROR));
				Log.v(TAG,"COPY_ONEERROR else");
			}
		}
		return ;
	}
	/**
	 * Deletes children before their folder, because File.delete does not remove a folder that
	 * still has entries. Throws if anything that still exists could not be deleted.
	 */
	public  static   void  Delete(String src) throws IOException 
	{
		
		File srcFile = new File(src);
		
		if(srcFile.isDirectory())
		{
			if(src.charAt(src.length()-1) != '/'){
				src += "/";
			}

			File[] Child = srcFile.listFiles();
			for(int i=0; Child!=null && i<Child.length; i++)
			{
				Delete(Child[i].getAbsolutePath());
			}
			
		}

		if(srcFile.exists() && !srcFile.delete())
		{
			throw new IOException();
		}

	}
	/**********************************************************************
	 * 功    能：获取路径所在分区的空闲空间大小
	 * 输入参数：   path:路径
	 * 输出参数：long 类型 返回获取的空闲空间大小
	 **********************************************************************/
	public static long GetPathAvalibleSize(String path) 
	{
		long size = 0;
		StatFs stat =new StatFs(path);
		if (stat !=null)
		{
			// Both factors are widened to long before multiplying; 1,000,000 blocks of 4096 bytes
			// is 4,096,000,000, which is more than an int can hold.
			size = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
		}
		return size;
	}

	/**********************************************************************
	 * 功    能：获取路径所在分区的总空间大小
	 * 输入参数：   path:路径
	 * 输出参数：long 类型 返回获取的总空间大小
	 **********************************************************************/
	public static long GetPathTotalSize(String path) 
	{
		long size = 0;
		StatFs stat =new StatFs(path);
		if (stat !=null)
		{
			size = (long)stat.getBlockCount() * (long)stat.getBlockSize();
		}
		return size;
	}

	/**********************************************************************
	 * 功    能：释放资源
	 * 输入参数： 
	 * 输出参数：void 
	 **********************************************************************/
	public static void ReleaseAll()
	{
		try {
			if(reader != null)
			{
				reader.close();
				stream = null;
			}
			if(input != null)
			{
				input.close();
				input = null;
			}

			if(stream != null)
			{
				stream.close();
				stream = null;
			}
			
			if(StrStream != null)
			{
				StrStream.close();
				StrStream = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**********************************************************************
	 * 功    能：暂停
	 * 输入参数：   int millis:毫秒 
	 * 输出参数：void 
	 **********************************************************************/
	private final static void thisWait(int millis)
	{
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**********************************************************************
	 * 功    能：查找路径下全名 是 keyword 的 文件地址
	 * 输入参数：   dir:文件夹路径
	 * 			 keyword:文件名正则表达式
	 * 			 FullPath:是否返回完整路径
	 * 输出参数：String 找到的文件名或路径, 未找到返回 null
	 **********************************************************************/
	public static String FindFirstFile(String dir, String keyword,boolean FullPath) 
	{
		String HitFileStr = null;
		String tempDir = dir;

		if (tempDir.charAt(tempDir.length()-1) == '/')	//去掉文件夹路径最后一个 '/'字符  
		{
			tempDir = tempDir.substring(0, tempDir.length()-1);
		}
		String temp;
		File data = new File(tempDir);

		if(data != null && data.isDirectory())
		{
			File[] child = data.listFiles(); //获取当前路径下的所有文件
			// The name is lowercased and the pattern matches ignoring case, so regex classes
			// like \S keep their meaning.
			keyword = "(?iu)" + keyword;

			// Returns the first regular file whose name matches, in the order listFiles gives,
			// which is not guaranteed to be sorted.
			for(int i=0; child!=null && i<child.length; i++)
			{
				temp= child[i].getName();
				temp = temp.toLowerCase() ;	
				if(temp.matches(keyword) && child[i].isFile())  	//判断是否满足 正则表达式
				{
					if(!FullPath)
					{
						HitFileStr = child[i].getName();	//返回文件名
						break;
					}
					else
					{
						HitFileStr = child[i].getAbsolutePath();	//返回文件路径
						break;
					}

				}
				child[i] = null;
			}
		}
		return HitFileStr;
	}

	/**********************************************************************
	 * 功    能：查找路径下全名 是 keywords数组 的 文件地址
	 * 输入参数：   dir:文件夹路劲
	 * 			 keywords:文件名正则表达式数组
	 * 			 FullPath:是否返回完整路径
	 * 输出参数：String 找到的文件名或路径, 未找到返回 null
	 **********************************************************************/
	public static String FindFirstFile(String dir, String keywords[],boolean FullPath) 
	{
		String HitFileStr = null;
		File data = new File(dir);
		if(data != null && data.isDirectory())
		{
			File[] child = data.listFiles();

			// Keywords are tried in array order, and each scans every child. The first keyword
			// with any match decides the result, so earlier patterns take priority.
			for(int i=0; i<keywords.length; i++)
			{
				if(child == null)
				{
					break;
				}

				String keyword = keywords[i]; 
				keyword = "(?iu)" + keyword;

				for(int j=0; j<child.length; j++)
				{
					if(child[j] == null)
					{
						break;
					}
					String temp = child[j].getName();
					temp = temp.toLowerCase() ;	
					if(temp != null && temp.matches(keyword) && child[j].isFile())
					{
						if(!FullPath)
						{
							HitFileStr = child[j].getName();
						}
						else
						{
							HitFileStr = child[j].getAbsolutePath();
						}
						break;
					}
				}

				if(HitFileStr != null)	//如果找到了符合条件的路径 
				{
					break;
				}
			}
		}
		return HitFileStr;
	}

	/**********************************************************************
	 * 功    能：获取buffreader
	 * 输入参数： 
	 * 		 string_file:文件地址
	 * 输出参数：BufferedReader 对象
	 **********************************************************************/
	public static BufferedReader GetReader(String string_file) 
	{
		// 获取InputReader
		try {
			// The returned reader lives in the shared static fields, so any later GetReader,
			// GetReaderFromStr or ReleaseAll call closes it.
			ReleaseAll();
			if (string_file != null )
			{
				File data = new File(string_file);

				if(data != null && data.isFile())
				{
					if((stream = new FileInputStream(data)) != null)
					{
						byte[] head = new byte[3];
						stream.read(head);
						String encoding;
						// Files shorter than three bytes leave zeros in head and are read as
						// GB2312. With a BOM the stream stays past it, so the text does not start
						// with it.
						if ((head[0] == UTF_8_HEAD[0])
								&& (head[1] == UTF_8_HEAD[1])
								&& (head[2] == UTF_8_HEAD[2])) 
						{
							encoding = UTF_8;
						} 
						else
						{
							encoding = GB2312;
							stream.getChannel().position(0);
						}
						Log.v(TAG, "lrc Endcode= " + encoding);

						input = new InputStreamReader(stream, encoding);
						reader = new BufferedReader(input);

						return reader;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static BufferedReader GetReaderFromStr(String string_file) 
	{
		try {
			if (string_file != null )
			{
				ReleaseAll();
				// The string is encoded and decoded with UTF-8, so its characters come back
				// unchanged through the reader.
				StrStream = new ByteArrayInputStream(string_file.getBytes(UTF_8));
				if(StrStream != null)
				{
					input = new InputStreamReader(StrStream, UTF_8);
					reader = new BufferedReader(input);

					return reader;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Keeps the alpha byte and inverts each colour channel: 0xFF336699 becomes 0xFFCC9966. The
	 * arithmetic shift can sign-extend a, but shifting back by 24 keeps only its low byte.
	 */
	public static int OppoColor(int color)
	{
		int a,r,g,b;
		
		a = (color&0xff000000)>>24;
		r = 255-((color&0x00ff0000)>>16);
		g = 255-((color&0x0000ff00)>>8);
		b = 255 - (color&0x000000ff);
		
		return (a<<24)|(r <<16)|(g <<8)|b ;
		
	}
}
