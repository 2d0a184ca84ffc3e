/*
 * Writes uploaded image bytes to a .jpeg file under the relative directory xbus/dataflow, creating
 * that directory if needed.
 */
package cn.dravifen.cise.integration.xbus.resouce.rmi;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 描述: 上传图片文件
 */
public class UploadImageManager {
	
    private boolean flag=false;
    
    /**	
	 * @param bytes 文件内容  
	 * @param filename  文件名
	 * @return 返回true表识保存文件成功
	 */
	public boolean ByteToImage(byte[] bytes, String filename)
    {		
		File binaryFile = new File("xbus/dataflow/");
		if (!binaryFile.exists()) {
			binaryFile.mkdirs();
		}
		String filePath = binaryFile + "/" + filename + ".jpeg";
		
		try
        {
            // The canonical path must lie inside that directory, so a name such as "../x" that
            // resolves outside it returns false before any file is opened.
            if (!new File(filePath).getCanonicalPath().startsWith(binaryFile.getCanonicalPath() + File.separator))
            {
                return false;
            }
            FileOutputStream fileOutputStream = new FileOutputStream(filePath);
            try
            {
                // An existing file with the same name is overwritten. A null bytes array throws
                // here, which is caught and reported as false.
                for (int i = 0; i < bytes.length; i++)
                {
                    fileOutputStream.write(bytes[i]);
                }
            }
            finally
            {
                fileOutputStream.close();
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
}
