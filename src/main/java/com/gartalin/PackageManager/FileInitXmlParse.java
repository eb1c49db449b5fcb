/*
 * Reads an XML sequence file into groups of source/target path pairs, keyed by the name of each
 * item element's parent, and hands the install, copy and delete groups to the caller. The
 * constructor parses the file once. GetInstallList expands the install group into individual .apk
 * file paths, while the copy and delete getters return the stored lists unchanged.
 */
package com.gartalin.PackageManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FileInitXmlParse {
	private static final String TAG = "FileInitXmlParse";
	/**
	 * Matched against the upper-cased file name, so the extension check ignores case (app.apk and
	 * APP.Apk both match), and matches() requires the whole name to fit the pattern.
	 */
	private static final String APK_PATTERN=".*\\.APK";
	private ArrayList<Parse>InstallList;
	private HashMap<String,ArrayList<Parse>> hList;
	private static final String ITEM="item";
	private static final String FILE_FROM = "fileFrom";
	private static final String FILE_TO = "fileTo";
	
	/**
	 * Holds one item's fileFrom and fileTo attributes; either field is null when its attribute is
	 * absent, and install entries always have a null To.
	 */
	class Parse{
		String From;
		String To;
		Parse(String sFrom,String sTo){
			From=sFrom;
			To=sTo;
		}
	}
	public FileInitXmlParse(String sFileXml){
		hList = ParseXml(sFileXml);
	}
	public void Release(){		
		if(InstallList!=null){
			InstallList.clear();
			InstallList=null;
		}
		if(hList!=null){
			hList.clear();
			hList=null;
		}
		
	}
	/**
	 * Zero when parsing failed or found no item elements; callers check this before using the
	 * getters, which assume a non-null map.
	 */
	public int GethListsize(){
		return hList==null?0:hList.size();
	}
	/**
	 * Rebuilt on each call. A file entry is kept when its name ends in .apk, a directory
	 * contributes only its direct .apk children with no recursion, and any other entry is skipped.
	 * The result is never null.
	 */
	public ArrayList<Parse> GetInstallList(){
		   InstallList=new ArrayList<Parse>(0);
		ArrayList<Parse> list=hList.get("install");
		if(list!=null && list.size()>0){
		   int len=list.size();
		   for(int i=0;i<len;i++){
			 File file=new File(list.get(i).From);
			 if(file.isFile() && 
			    file.getName().toUpperCase().matches(APK_PATTERN)) {
				 InstallList.add(new Parse(file.getAbsolutePath(),null));
			 }else if(file.isDirectory()){
				 File[] child=file.listFiles();
				 for(int j=0; child!=null && j<child.length;j++){
					 if(child[j].isFile() && 
					  child[j].getName().toUpperCase().matches(APK_PATTERN))    {
						 InstallList.add(
						    new Parse(child[j].getAbsolutePath(),null));
					 }
				 }
			 }
		   }
		}
		return InstallList;
	}
	/**
	 * Returns the map's own list, or null when there is no copy group; changes the caller makes to
	 * it show up in the parser.
	 */
	public ArrayList<Parse> GetCopyList(){
		return hList.get("copy");
	}
	public ArrayList<Parse> GetDeleteList(){
		return hList.get("delete");
	}
	/**
	 * Returns null for a missing file, a file shorter than 10 bytes, no root element or no item
	 * elements. On a parse or I/O error it returns whatever groups were built so far, or null if
	 * none were.
	 */
	public HashMap<String,ArrayList<Parse>> ParseXml(String sFileXml) {
		String curNodeName=null;
		ArrayList<Parse> list=null;
		HashMap<String,ArrayList<Parse>> groups=null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			try {
				// Where the parser supports it, DOCTYPE declarations are refused; entity
				// references are not expanded either way.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// parser without support for this feature
			}
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			File fileXml = new File(sFileXml);
			if(! (fileXml.isFile() && fileXml.length()>=10) )
				return null;
			Element root = builder.parse(fileXml).getDocumentElement();
			if (root == null) {
				return null;
			}

			NodeList nodeList = root.getElementsByTagName(ITEM);
			if (nodeList == null || nodeList.getLength()<1) {
				return null;
			}
			groups = new HashMap<String, ArrayList<Parse>>(0);
			for (int i = 0; i < nodeList.getLength(); i++) {
				// The current list is reused while consecutive items share a parent name. When the
				// name changes, the existing group for the new name is looked up, so install a,
				// copy b, install c yields install=[a,c].
				if(list==null || !(curNodeName.equals(
						nodeList.item(i).getParentNode().getNodeName()))){					
					list=groups.get(nodeList.item(i).getParentNode().getNodeName());
					if(list==null)
						list=new ArrayList<Parse>();
				}
				curNodeName=nodeList.item(i).getParentNode().getNodeName();
				String from = null;
				Node nodeFF = nodeList.item(i).getAttributes()
						.getNamedItem(FILE_FROM);
				if(nodeFF!=null)
				   from = nodeFF.getNodeValue();
				String to = null;
				Node nodeFT = nodeList.item(i).getAttributes()
						.getNamedItem(FILE_TO);
				if(nodeFT!=null)
					to = nodeFT.getNodeValue();
				
				list.add(new Parse(from,to));
				// Putting the list after every item registers a newly created list the first time
				// it is filled.
				groups.put(curNodeName, list);
			}

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return groups;
	}
}
