/*
 * Reads and writes model files (.xmt) and images (.jpg) under a local "xbus" directory, which is
 * resolved against the process working directory, and returns listings and contents as JSON
 * strings. Each public entry point turns the caller's lib into "xbus/<lib>" and passes it through
 * checkInsideBase before touching the disk. Only then does it create, write or walk the path. The
 * recursive walkers append maps to a list that the caller creates and owns, visiting each folder
 * before its contents, and build ids by cutting the five characters of "xbus/" off the path. The
 * class keeps no fields, so calls do not depend on one another.
 */
package cn.dravifen.cise.integration.xbus.resouce.rmi;

import com.actionsoft.awf.services.web.PublishUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;

import xdbc.trans.utils.XMLException;

public class UploadManager
{

	/**
	 * Rejects any target whose canonical path is neither the xbus directory itself nor below it.
	 * Canonical form resolves ".." and symbolic links first, so "xbus/a/../../etc" fails the
	 * check.
	 */
	private static void checkInsideBase(File target) throws XMLException
	{
		String base;
		String path;
		try
		{
			// This is relative to the working directory, so base and target are compared from the
			// same root only when both are built from "xbus/" paths.
			base = new File("xbus").getCanonicalPath();
			path = target.getCanonicalPath();
		} catch (IOException e)
		{
			throw new XMLException(e);
		}
		// The appended separator stops a sibling such as ".../xbus2/x" from matching just because
		// it begins with ".../xbus". An IOException from canonicalisation is wrapped and thrown
		// before this check.
		if (!path.equals(base) && !path.startsWith(base + File.separator))
		{
			throw new XMLException("path outside xbus: " + target.getPath());
		}
	}

	/**
	 * Reads the file at path line by line as UTF-8 and returns nothing. Any failure, including a
	 * missing file, is rethrown as XMLException carrying only the original message.
	 */
	public void test(String path) throws XMLException{
		String line = null;// 读取行暂存
		File inputFile = new File(path);
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					new FileInputStream(inputFile),"utf-8"));
			StringBuffer str = new StringBuffer((int) inputFile.length());
			while ((line = in.readLine()) != null){
				str.append(line);
			}
			in.close();
			return;
		} catch (Exception e) {
			throw new XMLException(e.getMessage());
		}
	}
	/**
	 * 该方法用于上传文件(读写XBus本地) 参数：
	 * 
	 * @param lib
	 *            模型的文件夹
	 * @param filename
	 *            模型的名字
	 * @param content
	 *            模型存储的xml内容
	 * @return 成功时为"true"
	 * @throws XMLException 
	 */
	public String uploadfile(String lib, String filename, String content) throws XMLException
	{
		String result = null;
		String xmtPath = null;
		// A null lib throws NullPointerException at this call, so callers must pass a non-null
		// folder name.
		if (!lib.equals(null))
		{
			xmtPath = new StringBuilder("xbus/").append(lib).toString();
		}
		File out = new File(xmtPath);
		// The folder is checked before mkdirs, so no directory is created outside xbus.
		checkInsideBase(out);
		if (!out.exists())
		{
			out.mkdirs();
		}
		// With an empty name or empty content the folder is still created, but no file is written
		// and the method reports success.
		if (filename.equals("") || content.equals(""))
		{
			result = "true";

		} else
		{
			// Example: lib "proj" and filename "m1" give xbus/proj/m1.xmt. The second check below
			// is needed because filename itself may hold separators or "..".
			String filePath = out + "/" + filename + ".xmt";
			checkInsideBase(new File(filePath));
			try
			{
				// An existing file of the same name is truncated and overwritten.
				FileOutputStream file = new FileOutputStream(filePath);
				try
				{
					// Encoding explicitly as UTF-8 keeps the bytes independent of the platform
					// default charset. The file is closed in finally even if write fails.
					byte[] bytes = content.getBytes("UTF-8");// 将内容以utf-8的传到xbus上否则会出现乱码
					file.write(bytes);
				} finally
				{
					file.close();
				}
				result = "true";
			} catch (Exception e)
			{
				result = "false";
				throw new XMLException(e);
	        }
		}
		return result;
	}

	/**
	 * 该方法用于将图片上传的XBus本地 参数：
	 * 
	 * @param lib
	 *            图片所在的文件夹
	 * @param data
	 *            Byte数组
	 * @param imageName
	 *            图片名字
	 * @return 成功时为"true"
	 * @throws XMLException 
	 */
	public String ByteToImage(String lib, byte data[], String imageName) throws XMLException
	{
		String result = null;
		String imagepath = null;
		if (!lib.equals(null))
		{
			imagepath = new StringBuilder("xbus/").append(lib).toString();
		}
		File binaryFile = new File(imagepath);
		checkInsideBase(binaryFile);
		if (!binaryFile.exists())
		{
			binaryFile.mkdirs();
		}
		String filePath = binaryFile + "/" + imageName + ".jpg";
		checkInsideBase(new File(filePath));
		try
		{
			FileOutputStream fileOutStream = new FileOutputStream(filePath);
			try
			{
				// Bytes are written one at a time. An empty array leaves a zero-length file.
				for (int i = 0; i < data.length; i++)
				{ // 向输出流(新生成的文件)中写byte数组
					fileOutStream.write(data[i]);
				}
			} finally
			{
				fileOutStream.close();
			}
			result = "true";
		} catch (Exception e)
		{
			result = "false";
			throw new XMLException(e);
		}
		return result;
	}

	/**
	 * 该方法用于获取所有可以共写的文件夹列表(读写XBus远程) 参数 :
	 * 
	 * @param user
	 *            用户ID
	 * @param password
	 *            密码
	 * @return 包含文件夹信息的String集合
	 */
	@SuppressWarnings("deprecation")
	public String getWriteFolds(String user, String password)
	{
		String[] writeStr = null;
		// Folders are fetched only after a successful login. Otherwise writeStr stays null and is
		// handed to the JSON conversion as such.
		boolean login = XBusServer.isLogin(user, password);
		if (login)
		{
			writeStr = PublishUtil.getWriteLibs(user);
		}
		return JSONArray.fromObject(writeStr).toString();
	}

	/**
	 * 该方法用于获取所有可以共读的文件夹列表(读写XBus远程) 参数 :
	 * 
	 * @param user
	 *            用户ID
	 * @param password
	 *            密码
	 * @return 包含文件夹信息的String集合
	 */
	@SuppressWarnings("deprecation")
	public String getReadFolds(String user, String password)
	{
		String[] readStr = null;
		// Same login gate as getWriteFolds, but the list comes from the readable libraries.
		boolean userLogin = XBusServer.isLogin(user, password);
		if (userLogin)
		{
			readStr = PublishUtil.getReadLibs(user);
		}
		return JSONArray.fromObject(readStr).toString();
	}

	/**
	 * 该方法用于获取文件夹lib下xmt文件内容
	 * 
	 * @param lib
	 *            文件夹名
	 * @return 包含xmt文件内容的JSONArray
	 * @bufferStr 文件内容
	 * @throws XMLException 
	 */
	public String getReadableFile(String lib) throws XMLException
	{
		String xmtPath = null;
		StringBuffer str = null;
		if (!lib.equals(null))
		{
			xmtPath = new StringBuilder("xbus/").append(lib).append("/")
					.toString();
		}
		// No existence check happens before this path check, so a lib that would resolve outside
		// xbus throws even if it does not exist.
		File inFile = new File(xmtPath);
		checkInsideBase(inFile);
		if (!inFile.exists())
		{
			// A missing folder yields the JSON text "[]". An existing but empty folder yields null
			// instead, so callers must handle both.
			return "[]";
		}
		File[] fileList = inFile.listFiles();
		List mapList = new ArrayList();
		if (fileList.length == 0)
		{
			return null;
		} else
		{
			getProjectFiles(inFile, mapList);
		}
		return JSONArray.fromObject(mapList).toString();
	}

	/**
	 * 用于递归查询xbus下所有叶子节点的xmt文件
	 * 
	 * @param file
	 *            文件夹
	 * @param mapList
	 *            JSONArray数组
	 * @return 包含xmt文件内容的JSONArray
	 * @throws XMLException 
	 * @id 当前文件的ID
	 * @bufferStr 当前内容的内容
	 */
	public final List getProjectFiles(File file, List mapList) throws XMLException
	{
		File[] fileList = file.listFiles();
		for (int i = 0; i < fileList.length; i++)
		{
			if (fileList[i].isDirectory())
			{
				String fileName = fileList[i].getName();
				Map FileContents = new HashMap();
				FileContents.put("id", new StringBuilder("fold")
						.append(fileList[i].getPath().substring(5)).toString());
				FileContents.put("name", fileName);
				FileContents.put("bufferStr", " ");
				mapList.add(FileContents);
				getProjectFiles(fileList[i], mapList);
			} else
			{
				String fileName = fileList[i].getName();
				// The test is on the name suffix only, so a name like "dataxmt" without a dot also
				// matches.
				if (fileName.endsWith("xmt"))
				{
					String fileUrl = fileList[i].getPath();
					File inputXmtFile = new File(fileUrl);
					String line = null;// 读取行暂存
					StringBuffer str = null;
					try
					{
						FileInputStream fis = new FileInputStream(inputXmtFile);
						try
						{
							BufferedReader in = new BufferedReader(
									new InputStreamReader(fis, "utf-8"));
							str = new StringBuffer((int) inputXmtFile.length());
							// readLine drops line terminators, so bufferStr holds the lines joined
							// with no newline between them.
							while ((line = in.readLine()) != null)
							{
								str.append(line);
							}
							in.close();
						} finally
						{
							fis.close();
						}
					} catch (Exception e)
					{
						// One unreadable file aborts the whole walk. Entries already added stay in
						// the caller's list.
						throw new XMLException(e);
					}
					Map FileContent = new HashMap();
					FileContent.put("id", new StringBuilder("file")
							.append(fileList[i].getPath().substring(5))
							.toString());
					FileContent.put("name", fileName);
					FileContent.put("bufferStr", str.toString());
					mapList.add(FileContent);
				}
			}
		}
		return mapList;
	}

	/**
	 * 该方法用于获取文件夹lib图片名和字节码彼此对应上\
	 * 
	 * @param lib
	 *            文件夹
	 * @return String集合Json转换成String对象 可以直接程序转换输出
	 * @throws XMLException 
	 * @id 当前ID
	 * @name 名字
	 * @byteImage 当前图片的字节码
	 */
	public String getLibImages(String lib) throws XMLException
	{
		String imagePath = null;
		List mapList = new ArrayList();
		if (!lib.equals(null))
		{
			imagePath = new StringBuilder("xbus/").append(lib).append("/")
					.toString();
		}
		File inFile = new File(imagePath);
		checkInsideBase(inFile);
		if (!inFile.exists())
		{
			return "[]";
		}
		File[] fileList = inFile.listFiles();
		if (fileList.length == 0)
		{
			return null;
		} else
		{
			getProjectImages(inFile, mapList);
		}
		JSONArray jsa = JSONArray.fromObject(mapList);
		// 把JSONArray转换成String对象
		return jsa.toString();// 使用String的方法打印成字符串格式
	}

	/**
	 * 用于递归查询xbus下所有叶子节点的图片
	 * 
	 * @param file
	 *            文件夹
	 * @param mapList
	 *            JSONArray数组
	 * @return 包含图片的JSONArray
	 * @throws XMLException 
	 */
	public final List getProjectImages(File file, List mapList) throws XMLException
	{
		File[] fileList = file.listFiles();
		for (int i = 0; i < fileList.length; i++)
		{
			if (fileList[i].isDirectory())
			{
				String fileName = fileList[i].getName();
				// 用于存储文件夹ID和名字的Map
				Map FileContents = new HashMap();
				FileContents.put("id", new StringBuilder("fold")
						.append(fileList[i].getPath().substring(5)).toString());
				FileContents.put("name", fileName + "");
				FileContents.put("bufferStr", "");
				mapList.add(FileContents);
				getProjectImages(fileList[i], mapList);
			} else
			{
				String imageName = fileList[i].getName();
				if (imageName.endsWith("jpg"))
				{
					String imageUrl = fileList[i].getPath();
					// 该类，主要用于读取当前文件
					File inputImageFile = new File(imageUrl);
					// The buffer is sized from the file length cast to int, so the whole image is
					// expected in one array.
					byte[] retbytes = new byte[(int) inputImageFile.length()];
					String encoding = "8859_1";// 要转为字节的编码
					String encodeStr = null;
					try
					{
						FileInputStream fis = new FileInputStream(inputImageFile);
						try
						{
							fis.read(retbytes);// 转为字节存放在retbytes中
						} finally
						{
							fis.close();
						}
						// ISO-8859-1 maps every byte 0–255 to exactly one char, so encoding the
						// string back with the same charset returns the original bytes. For
						// example, byte 0xFF becomes U+00FF.
						encodeStr = new String(retbytes, encoding);// 字节以对应的编码输出
					} catch (Exception e)
					{
						throw new XMLException(e);
					}
					Map imagesContents = new HashMap();
					imagesContents.put("id", new StringBuilder("file")
							.append(fileList[i].getPath().substring(5))
							.toString());
					imagesContents.put("name", imageName);
					imagesContents.put("byteImage", encodeStr);
					mapList.add(imagesContents);
				}
			}
		}
		return mapList;
	}

	/**
	 * 该方法用于递归获取XBus的所有文件夹
	 * 
	 * @param lib
	 *            文件夹路径
	 * @return 包含Folder信息的JSONArray
	 */
	public String getReadableFolder(String lib) throws XMLException
	{
		List folders = new ArrayList();
		String filePath = "";
		// For any non-null lib this condition holds, so filePath is always "xbus/<lib>/". An empty
		// lib therefore lists the xbus root itself.
		if (!lib.equals(null) || !lib.equals(""))
		{
			filePath = new StringBuilder("xbus/").append(lib).append("/")
					.toString();
		}
		File inFile = new File(filePath);
		checkInsideBase(inFile);
		if (!inFile.exists())
		{
			// Unlike getReadableFile, a missing folder gives null here, not "[]".
			return null;
		}
		getFolder(inFile, folders);
		JSONArray jsa = JSONArray.fromObject(folders);
		return jsa.toString();
	}

	/**
	 * 用于递归查询xbus下所有文件夹
	 * 
	 * @param file
	 *            文件夹
	 * @param folders
	 *            文件夹信息列表
	 * @return 包含文件夹ID和名字的列表
	 */
	public final List getFolder(File file, List folders)
	{
		File[] files = file.listFiles();
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].isDirectory())
			{
				String fileName = files[i].getName();
				// 用于存储文件夹ID和名字的Map
				Map FileContents = new HashMap();
				FileContents.put("id", files[i].getPath().substring(5));
				FileContents.put("name", fileName);
				folders.add(FileContents);
				getFolder(files[i], folders);
			}
		}
		return folders;
	}

	/**
	 * 该方法用于递归获取XBus目录下所有文既包括文件夹也包括文件夹下的所有文件
	 * 
	 * @param lib
	 *            文件夹路径
	 * @return 包含Files信息的JSONArray
	 */
	public String getReadableFiles(String lib) throws XMLException
	{
		List files = new ArrayList();
		String filePath = "";
		if (!lib.equals(null) || !lib.equals(""))
		{
			filePath = new StringBuilder("xbus/").append(lib).append("/")
					.toString();
		}
		File inFile = new File(filePath);
		checkInsideBase(inFile);
		if (!inFile.exists())
		{
			return null;
		}
		getFiles(inFile, files);
		JSONArray jsa = JSONArray.fromObject(files);
		return jsa.toString();
	}

	/**
	 * 用于递归查询xbus下所有xmt和jpg文件
	 * 
	 * @param file
	 *            文件夹
	 * @param fileList
	 *            文件信息列表
	 * @return 包含文件ID和名字的列表
	 */
	public final List getFiles(File file, List fileList)
	{
		File[] files = file.listFiles();
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].isDirectory())
			{
				getFiles(files[i], fileList);
			} else if (files[i].isFile())
			{
				String fileName = files[i].getName();
				if (fileName.endsWith("xmt") || fileName.endsWith("jpg"))
				{
					// 用于存储文件ID和名字的Map
					Map FileContents = new HashMap();
					FileContents.put("id", files[i].getPath().substring(5));
					FileContents.put("name", fileName);
					fileList.add(FileContents);
				}
			}
		}
		return fileList;
	}
	/**
	 * 该方法用于获取lib所指的xmt文件内容
	 * 
	 * @param lib
	 *            文件路径
	 * @return 包含xmt文件内容的JSONArray
	 * @bufferStr 文件内容
	 * @throws XMLException 
	 */
	public String getReadableFileNew(String lib) throws XMLException
	{
		String xmtPath = null;
		if (!lib.equals(null))
		{
			// Here lib names a single file. java.io.File drops the trailing separator, so
			// "xbus/p/a.xmt/" refers to xbus/p/a.xmt.
			xmtPath = new StringBuilder("xbus/").append(lib).append("/").toString();
		}	
		File inFile = new File(xmtPath);
		checkInsideBase(inFile);
		Map FileContent = new HashMap();
		// The map stays empty when the path is a directory, is missing, or does not end in "xmt".
		// No exception is raised in those cases.
		getProjectFilesNew(inFile, FileContent);
		return JSONArray.fromObject(FileContent).toString();
	}
	
	/**
	 * 用于读取单个xmt文件
	 * 
	 * @param file
	 *            文件
	 * @param FileContent
	 *            存放文件信息的Map
	 * @return 包含xmt文件内容的Map
	 * @throws XMLException 
	 * @id 当前文件的ID
	 * @bufferStr 当前内容的内容
	 */
	public final Map getProjectFilesNew(File file, Map FileContent) throws XMLException
	{
		if(file.isFile()){
			String fileName = file.getName();
			if (fileName.endsWith("xmt"))
			{
				String fileUrl = file.getPath();
				File inputXmtFile = new File(fileUrl);
				String line = null;// 读取行暂存
				StringBuffer str = null;
				try
				{
					FileInputStream fis = new FileInputStream(inputXmtFile);
					try
					{
						BufferedReader in = new BufferedReader(
								new InputStreamReader(fis, "utf-8"));
						str = new StringBuffer((int) inputXmtFile.length());
						while ((line = in.readLine()) != null)
						{
							str.append(line);
						}
						in.close();
					} finally
					{
						fis.close();
					}
				} catch (Exception e)
				{
					throw new XMLException(e);
				}
				FileContent.put("id", file.getPath().substring(5));
				FileContent.put("name", fileName);
				FileContent.put("bufferStr", str.toString());
			}
		}
		return FileContent;
	}
	
	/**
	 * 该方法用于获取lib所指图片的名字和字节码
	 * 
	 * @param lib
	 *            图片路径
	 * @return String集合Json转换成String对象 可以直接程序转换输出
	 * @throws XMLException 
	 * @id 当前ID
	 * @name 名字
	 * @byteImage 当前图片的字节码
	 */
	public String getLibImagesNew(String lib) throws XMLException
	{
		String imagePath = null;
		Map imagesContents = new HashMap();
		if (!lib.equals(null))
		{
			imagePath = new StringBuilder("xbus/").append(lib).append("/").toString();
		}
		File inFile = new File(imagePath);
		checkInsideBase(inFile);
		// The map stays empty unless the path is an existing file whose name ends in "jpg".
		getProjectImagesNew(inFile, imagesContents);
		JSONArray jsa = JSONArray.fromObject(imagesContents);
		// 把JSONArray转换成String对象
		return jsa.toString();// 使用String的方法打印成字符串格式
	}

	/**
	 * 用于读取单个图片文件
	 * 
	 * @param file
	 *            图片文件
	 * @param imagesContents
	 *            存放图片信息的Map
	 * @return 包含图片的Map
	 * @throws XMLException 
	 */
	public final Map getProjectImagesNew(File file, Map imagesContents) throws XMLException
	{
		if(file.isFile()){
			String imageName = file.getName();
			if (imageName.endsWith("jpg"))
			{
				String imageUrl = file.getPath();
				// 该类，主要用于读取当前文件
				File inputImageFile = new File(imageUrl);
				byte[] retbytes = new byte[(int) inputImageFile.length()];
				String encoding = "8859_1";// 要转为字节的编码
				String encodeStr = null;
				try{
					FileInputStream fis = new FileInputStream(inputImageFile);
					try{
						fis.read(retbytes);// 转为字节存放在retbytes中
					} finally{
						fis.close();
					}
					encodeStr = new String(retbytes, encoding);// 字节以对应的编码输出
				} catch (Exception e){
					throw new XMLException(e);
				}
				imagesContents.put("id", file.getPath().substring(5));
				imagesContents.put("name", imageName);
				imagesContents.put("byteImage", encodeStr);
			}
		}
		return imagesContents;
	}
}
