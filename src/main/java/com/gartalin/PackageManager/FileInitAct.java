/*
 * Runs a one-shot setup sequence described by an XML file on external storage. It deletes the
 * listed paths, installs each listed APK through the system package installer, then copies the
 * listed files, showing counts, progress bars and a final summary. Each stage runs as a message to
 * mHandler on the main thread and schedules the next one after a delay: RE_INIT, then
 * RE_INIT_DELETE, RE_INIT_INSTALL, RE_INIT_COPY_START, RE_INIT_COPY and ALL_FINISH. Install and
 * copy run on worker threads that post one item and then poll InstallPause or CopyPause until the
 * main thread clears it. Once AppExit is set, any later message cancels the copy and drops all
 * queued messages.
 */
package com.gartalin.PackageManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gartalin.PackageManager.Common.Common;
import com.gartalin.PackageManager.FileInitXmlParse.Parse;

import java.io.IOException;
import java.util.ArrayList;

public class FileInitAct extends Activity implements View.OnClickListener{
	private static final String TAG="FileInitAct";
	private TextView Text_Tnum;
	private TextView Text_Nnum;
	private TextView Text_what;
	/**
	 * Set once the summary has been built or the stop button pressed; after that, a stop press
	 * closes the activity.
	 */
	private boolean exit=false;
	/**
	 * Stop flag shared with the worker threads: their loops end when it is set, and from then on
	 * the handler purges messages instead of handling them.
	 */
	private boolean AppExit=false;
	private boolean space_less;
	private FileInitXmlParse Fxml;
	/**
	 * ALL_FINISH compares these tallies: TotalInstall and TotalCopy hold the expected counts,
	 * TotalInstalled and TotalCopied the completed ones.
	 */
	private int TotalNum,TotalCopy,TotalCopied,TotalInstall,TotalInstalled;
	/**
	 * Items done in the current stage; NumReset clears it together with TotalNum before each
	 * stage.
	 */
	private  int CurNum;
	private ProgressBar progressHorizontal;
	private ProgressBar progressHorizontal2;
	private String CopyFileName;
	/**
	 * Handshake flags: a worker sets one to true after starting an item and polls until the main
	 * thread sets it back to false.
	 */
	private boolean CopyPause,InstallPause;
	private Resources res;
	public static final String FileInitXml="/sdcard/fileinit.xml";
	/**
	 * Serves both as the broadcast action that marks one install as finished and as the boolean
	 * extra put on the installer intent.
	 */
	public static final String FORCE="FORCE";
	private Toast mToast;
	/**
	 * Message codes for mHandler, handled in the same switch as the Common.COPY_* codes posted by
	 * the copy routine.
	 */
	public static final int RE_INIT=1;
	public static final int RE_INIT_INSTALL=2;
	public static final int RE_INIT_COPY=3;
	public static final int INSTALL=4;
	public static final int INSTALL_ONE_FINISH=5;
	public static final int RE_INIT_COPY_START=6;
	public static final int ALL_FINISH=7;
	public static final int RE_INIT_DELETE=8;
	
	
	
	 /**
	  * Each FORCE broadcast counts one finished install and schedules INSTALL_ONE_FINISH two
	  * seconds later. Removing the pending message first means a burst of broadcasts releases the
	  * install worker only once, after the last of them.
	  */
	 private BroadcastReceiver mStatusListener=new BroadcastReceiver(){
		 
		 @Override
		 public void onReceive(Context context, Intent intent) {
			 if ( intent.getAction().equals(FORCE)) {
				 Log.v(TAG, " I got you mStatusListener");
				 try {
					 progressHorizontal2.incrementSecondaryProgressBy(100);
				} catch (Exception e) {
					e.printStackTrace();
				}			 
				 TotalInstalled++;
				 mHandler.removeMessages(INSTALL_ONE_FINISH);
				 mHandler.sendMessageDelayed( mHandler.obtainMessage( INSTALL_ONE_FINISH ), 2000 );
			 }
		 }
	};
	
	/**
	 * Worker that installs one APK at a time: it sets the counters, posts INSTALL with the file
	 * path and polls every 100 ms until INSTALL_ONE_FINISH clears InstallPause, then hands over to
	 * the copy stage.
	 */
	private class InstallRunnable implements Runnable {
		private ArrayList<Parse> list;
		
		private Handler mHandler;

		public InstallRunnable(ArrayList<Parse> list, Handler handler ) {
			this.list = list;
			mHandler=handler;
		}
		public void run() {
			int len=0;
			if (list!=null)
				len=list.size();
			CurNum=0;
			TotalNum=len;
			TotalInstall=TotalNum;
			// The loop also stops early when AppExit is set by ALL_FINISH, the stop button or
			// onDestroy.
			for(int i=0; i < len && !AppExit; i++){
				InstallPause=true;
				mHandler.removeMessages(INSTALL);
				mHandler.sendMessage(mHandler.obtainMessage(INSTALL,list.get(i).From));
				while(InstallPause && !AppExit)
					thisWait(100);
			}
			list.clear();
		    list=null;
			mHandler.removeMessages(RE_INIT_COPY_START);
			// The copy stage is scheduled even when no APK was found; once AppExit is set, the
			// handler discards this message.
			mHandler.sendMessageDelayed(mHandler.obtainMessage(RE_INIT_COPY_START), 10 );
			Log.v(TAG, "InstallRunnable exit");
		}
	}
	/**
	 * Worker that copies one configured entry at a time through Common.copyFile, waiting until
	 * COPY_REFRESH_UI or COPY_ONEERROR clears CopyPause before starting the next entry.
	 */
	private class CopyRunnable implements Runnable {
		private ArrayList<Parse> list;
		
		private Handler mHandler;

		public CopyRunnable(ArrayList<Parse> plist, Handler handler) {
			list = plist;
			mHandler=handler;
			CopyPause=false;
		}

		public void run() {
			int len=0;
			if (list==null){
				len=0;
			}else{
				len=list.size();
			}
			ArrayList<String> pasteList=new ArrayList<String>();
			
			Log.v(TAG, "list size ="+len);
			// With nothing to copy, the run ends with the summary at once; otherwise the handler
			// sends ALL_FINISH when CurNum reaches TotalNum.
			if (len <=0 )
				mHandler.sendMessageDelayed(mHandler.obtainMessage(ALL_FINISH), 100 );
			else {
			for(int i=0; i < len && !AppExit; i++){				
				CopyPause=true;
				pasteList.clear();
				pasteList.add(list.get(i).From);
				Log.v(TAG, i+" = "+list.get(i).From+" :run:"+list.get(i).To);
				Common.copyFile( pasteList, list.get(i).To, true, mHandler, res.getString(R.string.copy));
				
				while(CopyPause && !AppExit){
					thisWait(100);
				}
				
			}
			// This is the same list object held in the parser's map, so the parser's copy group is
			// left empty afterwards.
			list.clear();
			list=null;
			Log.v(TAG, CopyPause + " :CopyRunnable exit = "+AppExit );
			}
		}

	}
	
	/**
	 * Runs on the main thread, which owns all UI updates and stage changes; the worker threads
	 * only post messages to it.
	 */
	public final Handler mHandler = new Handler() {
		public void handleMessage(final Message msg) {
			if (!AppExit && !isFinishing()) {
				switch (msg.what) {
				case Common.COPY_START:
					CopyFileName = (String) msg.obj;
					Text_what.setText(res.getString(R.string.filecopy)+" "+
							CopyFileName);
					break;
				case Common.COPY_PERCENT:
					// Each copy progress step adds 1 to the secondary bar, and NumPlusFresh resets
					// the bar to 0 between items.
					progressHorizontal2.incrementSecondaryProgressBy(1);
					break;
				case Common.COPY_ONEOK:
					// CurNum is measured against the TotalNum summed from Common.GetAllNum in
					// RE_INIT_COPY, not against the number of list entries.
					CurNum++;
					TotalCopied++;						
					break;
				case Common.COPY_REFRESH_UI:
                    // Only a refresh that carries COPY_REFRESH_UI in both arg1 and arg2 ends an
                    // item. It updates the counters, releases the copy worker and, once every
                    // counted file is done, schedules the summary three seconds later.
                    if( msg.arg1==msg.arg2 && msg.arg1==Common.COPY_REFRESH_UI){
                     	NumPlusFresh();
                     	CopyPause=false;
					if ( CurNum == TotalNum) {
						mHandler.sendMessageDelayed(mHandler
								.obtainMessage(ALL_FINISH), 3000);
					}
                    }
					break;
				case Common.COPY_ONEERROR:
					// A failed entry releases the worker without being counted, so TotalCopied
					// ends below TotalCopy and the summary reports an error.
					CopyPause=false;
					Log.v(TAG, "COPY_ONEERROR" );
					break;
				case Common.COPY_SPACE_LESS:
					space_less=true;
					showToast(R.string.spaceless);
					// Running out of space ends the whole run at once, and the summary then
					// appends the space message.
					mHandler.sendMessageDelayed(mHandler
							.obtainMessage(ALL_FINISH), 1);
					break;
				case RE_INIT_COPY_START:
					showToast(R.string.filecopy);
					mHandler.sendMessageDelayed(mHandler
							.obtainMessage(RE_INIT_COPY), 3000);
					break;
				case RE_INIT_COPY:
	                NumReset();
	                Text_what.setText(R.string.filecopy);
					ArrayList<Parse> CopyList = Fxml.GetCopyList();
					
					for (int i = 0; CopyList!=null && i < CopyList.size(); i++) {
						// TotalNum becomes the sum of Common.GetAllNum over all sources, and
						// TotalCopy keeps that expected count for the summary.
						TotalNum += Common.GetAllNum(CopyList.get(i).From);
						Log.v(TAG, CopyList.get(i).From + ":" +
								CopyList.get(i).To + ":" + TotalNum);
					}
					TotalCopy=TotalNum;
					new Thread(new CopyRunnable(CopyList,
							mHandler)).start();
					break;
				case RE_INIT_INSTALL:
					  NumReset();
					ArrayList<Parse> InstallList = Fxml.GetInstallList();
					new Thread(new InstallRunnable(InstallList,
							mHandler)).start();
					Text_what.setText(R.string.fileinstall);
					break;
				// Deletes every listed path in order, showing a toast after each success; the
				// install stage follows three seconds later only if every delete succeeds.
				case RE_INIT_DELETE: {
					ArrayList<Parse> DeleteList = Fxml.GetDeleteList();
					
					for (int i = 0; DeleteList!=null && i < DeleteList.size(); i++) {		
						try {
							Common.Delete(DeleteList.get(i).From);
						} catch (IOException e) {
							// a failed delete stops the whole sequence
							showToast(R.string.delete_error);	
							e.printStackTrace();
							return;
						}
						showToast(R.string.delete_ok);	
					}
					Text_what.setText(R.string.fileinstall);
					mHandler.sendMessageDelayed(mHandler
							.obtainMessage(RE_INIT_INSTALL), 3000);
					break;
				}
				case RE_INIT:
					// A missing, too-short or item-less file gives zero groups, and the activity
					// closes without showing a summary.
					Fxml=new FileInitXmlParse(FileInitXml);
					if (Fxml == null || Fxml.GethListsize() <= 0) {
						Log.v(TAG, "Fxml== null or GethListsize error ");
						finish();					
					} else {
						
						ArrayList<Parse> DeleteList = Fxml.GetDeleteList();
						
						// A delete group, if present, runs first; otherwise install is scheduled
						// directly, and copy always follows install.
						if (DeleteList != null && DeleteList.size() > 0){
							showToast(R.string.delete);
							Text_what.setText(R.string.delete);
							mHandler.sendMessageDelayed(mHandler
									.obtainMessage(RE_INIT_DELETE), 3000);
						}else{
							showToast(R.string.fileinstall);
							Text_what.setText(R.string.fileinstall);
							mHandler.sendMessageDelayed(mHandler
									.obtainMessage(RE_INIT_INSTALL), 3000);
						}
						
						
					}
					
					
					break;
				case INSTALL:
					ForceInstallApplicationActivity((String)msg.obj);
					
					break;
				case INSTALL_ONE_FINISH:
					// Lets the install worker move on to the next APK.
					InstallPause=false;
					Log.v(TAG, " I got you INSTALL_ONE_FINISH");
					break;
				case ALL_FINISH:
					// Setting AppExit first stops both workers and makes every later message purge
					// the queue.
					AppExit=true;
					String Str=res.getString(R.string.fileinstall)+
							   TotalInstalled+" "+
							   res.getString(R.string.filecopy)+
							   TotalCopied;
					// The text turns green only when both tallies match. A mismatch in a stage
					// that had work turns it red and appends that stage's totals; for example, 3
					// of 4 installs shows total 4, now 3.
					if (TotalInstall==TotalInstalled &&
					   TotalCopy==TotalCopied){
						Str+="\n"+res.getString(R.string.finish);
						Text_what.setTextColor(Color.GREEN);
					}
					Text_what.setTextSize(20);
					if( TotalInstall!=TotalInstalled &&
					    TotalInstall>0){
						Text_what.setTextColor(Color.RED);
						Str+="\n"+res.getString(R.string.fileinstall)+" "+
								  res.getString(R.string.fileTotal)+
								  TotalInstall+" "+
						          res.getString(R.string.fileNow)+
						          TotalInstalled+" "+
						          res.getString(R.string.fileerror);
					}
					if( TotalCopy!=TotalCopied &&
					    TotalCopy>0){
						Text_what.setTextColor(Color.RED);
						Str+="\n"+res.getString(R.string.filecopy)+" "+
						          res.getString(R.string.fileTotal)+
						          TotalCopy+" "+
						          res.getString(R.string.fileNow)+
						          TotalCopied+" "+
						          res.getString(R.string.fileerror);						
					}
					
					if(space_less){
						Str+=" "+res.getString(R.string.spaceless);
					}	
					Text_what.setText(Str);
					showToast(Str);
					// From now on, a stop press closes the activity.
					exit=true;	
					break;
				}
			}else{
				// Reached for any message that arrives after AppExit is set or while finishing: it
				// cancels a running copy and empties the queue so no further stage starts.
				Log.v(TAG, "handleMessage AppExit ="+AppExit);
				Common.copyFileCancel();
				mHandler.removeCallbacksAndMessages(null);
				AppExit=true;
			}
		}
	};
	
	/**
	 * Shows the activity over the lock screen and takes a CPU wake lock before the layout is set,
	 * registers the FORCE receiver, then starts the sequence with RE_INIT after 100 ms.
	 */
	public void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        AlarmAlertWakeLock.acquireCpuWakeLock(this);
        super.onCreate(savedInstanceState);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
        		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	setContentView(R.layout.fileinit);
    	AppExit=false;
    	space_less=false;	
		res=getResources();
    	
    	Text_what=(TextView)findViewById(R.id.TextView_what);
    	Text_Tnum=(TextView)findViewById(R.id.TextView_TNum);
    	Text_Nnum=(TextView)findViewById(R.id.TextView_PNum);
    	
    	findViewById(R.id.Button_Fstop).setOnClickListener(this);
    	
    	// Registered before the sequence starts, so completion broadcasts for the first install
    	// are received.
    	registerReceiver( mStatusListener, new IntentFilter( FORCE ));
    	progressHorizontal = (ProgressBar) findViewById(R.id.PFBar_Loading);  
        progressHorizontal2 = (ProgressBar) findViewById(R.id.PFBar_Loading2);
    	
    	mHandler.sendMessageDelayed(mHandler.obtainMessage(RE_INIT), 100);
		
	}
	
	
	/**
	 * Sets AppExit and clears both pause flags so the worker polling loops exit, cancels any copy,
	 * releases the wake locks and unregisters the receiver.
	 */
	public void onDestroy() {
		AppExit=true;		
		CopyPause=false;		
		InstallPause=false;
		Common.copyFileCancel();
		Log.v(TAG,"onDestroy");
		releaseLocks();
		super.onDestroy();
		unregisterReceiver( mStatusListener );
	    Intent intent=new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://")); 
	    sendBroadcast(intent); 
	}
	/**
	 * Both overloads reuse one Toast; this one only replaces its text.
	 */
	private void showToast(int resid) {
		if (mToast == null) {
			mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		mToast.setText(resid);
		mToast.show();
	}
	
	private void showToast(CharSequence c) {
		if (mToast == null) {
			mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		// Cancels the showing toast before replacing its text with the new message.
		mToast.cancel();
		mToast.setText(c);
		mToast.show();
		
	}
	
	private void NumReset() {
		CurNum = 0;
		TotalNum=0;
		
	}
	
	/**
	 * Writes both counters and sets the main bar to the percentage done, guarding against a zero
	 * total: CurNum 3 with TotalNum 8 gives 300/8 = 37. The secondary bar is full only when the
	 * stage is complete.
	 */
	private void NumPlusFresh() {
		
		Text_Nnum.setText(res.getString(R.string.fileNow)+
				           " " + CurNum);
		Text_Tnum.setText(res.getString(R.string.fileTotal)+
				           " " + TotalNum);
		progressHorizontal.setProgress(CurNum*100/(TotalNum<=0?1:TotalNum));
		if (CurNum != TotalNum) {
			progressHorizontal2.setSecondaryProgress(0);
		} else {
			progressHorizontal2.setSecondaryProgress(100);
		}
	}
	
	
    /**
     * CurNum counts an install when it is requested, not when it finishes; the FORCE receiver
     * counts completions in TotalInstalled. The installer activity is launched by explicit
     * component, with the FORCE extra and the read-permission flag.
     */
    private void ForceInstallApplicationActivity(String mCurrentPkgfile) {
		if(mCurrentPkgfile==null ||
		   mCurrentPkgfile.length()<=0)
			return;
		
		CurNum ++;
		Text_what.setText(res.getString(R.string.install)+
				          " " + mCurrentPkgfile);
		
		Log.v(TAG, "ForceInstallApplicationActivity :" + mCurrentPkgfile );
		Uri uri = Uri.parse( mCurrentPkgfile );
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		it.putExtra(FORCE, true);
        it.setData(uri);
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        it.setClassName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity" );
        startActivity(it);
        NumPlusFresh();
        
        Log.v(TAG, "ForceInstallApplicationActivity end:" + mCurrentPkgfile );
	}
	
    /**
     * Timed wait on the activity's monitor, used by the worker loops as a 100 ms poll; an
     * interrupt is logged and simply ends the wait.
     */
    private final void thisWait(int m){
    	synchronized (this){
    		try{
    			wait(m);
    		}catch (InterruptedException e){
    			e.printStackTrace();
    		}
    		return;
    	}
    }
    /**
     * Takes the screen wake lock each time the activity resumes; onDestroy calls releaseLocks.
     */
    public void onResume(){
    	AlarmAlertWakeLock.acquireScreenWakeLock(this);
    	super.onResume();
    }
	/**
	 * The first press posts ALL_FINISH to stop and show the summary. A press after exit is set,
	 * whether by the summary or an earlier press, finishes the activity.
	 */
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.Button_Fstop:			
				mHandler.sendMessageDelayed(mHandler
						.obtainMessage(ALL_FINISH), 1);
			if (exit)
				finish();
			exit = true;
			break;
		}
	}
    private synchronized void releaseLocks(){
    	
    	AlarmAlertWakeLock.release();
    	
    }
}
