/*
 * Converts images between files on disk and MIME Base64 text, and prepares the directories and
 * files they are written to. Img2Str reads an image, re-encodes it as JPEG and stores the Base64
 * text through Msg under a caller-given key. Str2Img reverses this, and Str2ImgSure checks the
 * file name, ensures the directory with sureDirs, then delegates to Str2Img. Every method reports
 * an int status where 0 means success, and caught I/O or argument errors are logged and reported
 * as nonzero.
 */
package com.mirevel;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.inject.Named;

import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;

public class ImageAndBytes 
{
	/**
	 * The MIME encoder breaks output into 76-character lines joined by CRLF, and the MIME decoder
	 * skips line separators and other non-alphabet characters, so text from one round-trips
	 * through the other.
	 */
	static Base64.Encoder encoder = Base64.getMimeEncoder(); 
	static Base64.Decoder decoder = Base64.getMimeDecoder(); 
	public static String str = "";
   
    @Named("Img2Str")
    public static int ImageToString(@Named("Path") String Path,@Named("StrImage") String StrImage)
    {  
        File f = new File(Path); 
        BufferedImage bi; 
		try {
			// ImageIO.read returns null when no reader recognises the file; the null then makes
			// ImageIO.write throw IllegalArgumentException, which the catch turns into status 1.
			bi = ImageIO.read(f);
	        ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
	        if (!ImageIO.write(bi, "jpg", baos))
	        {
	        	return 1;
	        }
	        byte[] bytes = baos.toByteArray();
	        // The text is stored under the value of StrImage as its key; main reads it back with
	        // Msg.getTmp using the same key.
	        Msg.setTmp(StrImage, encoder.encodeToString(bytes).trim());
	        return 0;
		} catch (IOException | IllegalArgumentException e) {
			Log.error(e, "str2img");
		}
        return 1;
        
    } 
    
    @Named("Str2Img")
    public static int base64StringToImage(@Named("Base64String") String Base64String,@Named("Path") String Path)
    {  
        try 
        {  
            // Malformed Base64, such as bad padding, throws IllegalArgumentException here and ends
            // in status 1.
            byte[] bytes = decoder.decode(Base64String);  

            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);  
            BufferedImage bi =ImageIO.read(bais);  
            File file = new File(Path);
            // 内容总是以jpg格式写出
            if (!ImageIO.write(bi, "jpg", file))
            {
                return 1;
            }
            return 0;
        } 
        catch (IOException | IllegalArgumentException e)  
        {  
			Log.error(e, "str2img");
        }  
        return 1;
    }    
    @Named("Str2ImgSure")
    public static int base64StringToImageSure(@Named("Base64String") String Base64String,@Named("Path") String Path,@Named("fileName") String fileName)
    {  
		// Status 1 here is indistinguishable from a write failure or from sureDirs status 1 passed
		// on at 81.
		if (!staysInDir(fileName))
		{
			Log.info("----fileName=%s--------", fileName);
			return 1;
		}
		int bl = sureDirs(Path); //1.建目录
		if (bl != 0)
		{
			return bl;
		}
		// For example, "F:/33333/uu" and "ddddd.gif" give "F:/33333/uu/ddddd.gif", which still
		// holds JPEG bytes; a null fileName passes the check and yields ".../null".
		String fileFullPath = Path + "/" + fileName; //文件完整路径
		return base64StringToImage(Base64String, fileFullPath);
    }    
    @Named("Rename")
	public static int rename(@Named("Path")String path, @Named("NewName")String NewName)
    {
		// Returns 0 when renamed, 1 when renameTo fails, 2 when the source is absent; NewName is a
		// whole path, not a name within the source's folder.
		File file = new File(path);
		if (file.exists())
		{
			if (file.renameTo(new File(NewName)))
			{
				return 0;
			}
			else 
			{
				return 1;
			}
		}
		else 
		{
			return 2;
		}
	}
    public static int removeimg()
    {    
        File file = new File("G:\\bg.gif");
        if (file.exists())
        {
        	if (file.delete())
			{
        		return 0;
			}
        	else 
			{
				return 1;
			}
		}
        else 
		{
			return 2;
		}
    }
    /**
     * Returns 0 when the path ends up a directory, including one that already existed; an existing
     * non-directory is deleted first and replaced.
     */
    @Named("sureDirs")
    public static int sureDirs(@Named("path")String path)
    {   //0 创建成功;1:删除同名文件失败;2:创建目录失败
    	File fileDirs = new File(path);
		if (fileDirs.exists())
		{ //1.有文件
			if (!fileDirs.isDirectory()) 
			{// 2.非目录
				if (fileDirs.delete()) 
				{// 3.删除成功
					if (fileDirs.mkdirs()) 
					{// 4.建目录
						return 0;
					}
					else 
					{//5.建目录失败
						Log.info("----fileName=%s--------", path + "\u521b\u5efa\u76ee\u5f55\u5931\u8d25");
						return 2;
					}
				}
				else 
				{// 6.删除失败
					Log.info("----fileName=%s--------", path + "\u5220\u9664\u540c\u540d\u6587\u4ef6\u5931\u8d25");
					return 1;
				}
			}
		}
		else 
		{//7.无文件
			if (fileDirs.mkdirs()) 
			{//4.建目录
				return 0;
			}
			else 
			{//5.建目录失败
				Log.info("----fileName=%s--------", path + "\u521b\u5efa\u76ee\u5f55\u5931\u8d25");
				return 2;
			}
		}
		//已是目录
		return 0;
    }
    @Named("sureFile")
    public static int sureFile(@Named("path")String path,@Named("fileName")String fileName)
    {
		// Statuses: 0 ready, 1 delete failed, 2 directory creation failed, 4 rejected name or
		// IOException.
		if (!staysInDir(fileName))
		{
			Log.info("----fileName=%s--------", fileName);
			return 4;
		}
		String fileFullPath = path+ "/" + fileName;//文件完整路径
		File fileDirs = new File(path);
		File file = new File(fileFullPath);
		if (file.exists())
		{ //1.有文件
			if (!file.isFile()) 
			{//2.非文件名
				// Delete fails on a non-empty directory, giving status 1.
				if (file.delete()) 
				{//3.删除成功
					try {
						file.createNewFile();
						Log.info("----fileName=%s--------", fileFullPath + "\u521b\u5efa\u6587\u4ef6\u6210\u529f");
						return 0;
					} catch (IOException e) {
						Log.info("----fileName=%s--------", fileFullPath + "IO\u5f02\u5e38");
						Log.error(e, "str2img");
						return 4;
					}
				}
				else 
				{//4.删除失败
					Log.info("----fileName=%s--------", fileFullPath + "==\u5220\u9664\u76ee\u5f55\u5931\u8d25");
					return 1;
				}
			}
		}
		else 
		{//5.无文件名
			if (fileDirs.exists()) 
			{//7.有目录
				try {
					// A fileName with subfolders, like "a/b.txt", throws IOException here when "a"
					// is missing, giving 4.
					file.createNewFile();
					return 0;
				} catch (IOException e) {
					Log.info("----fileName=%s--------", fileFullPath + "IO\u5f02\u5e38");
					Log.error(e, "str2img");
					return 4;
				}
			}
			else 
			{//8.建目录
				if (fileDirs.mkdirs()) 
				{//9.建目录成功
					try {
						file.createNewFile();
						return 0;
					} catch (IOException e) {
						Log.info("----fileName=%s--------", fileFullPath + "IO\u5f02\u5e38");
						Log.error(e, "str2img");
						return 4;
					}
				}
				else 
				{//10.建目录失败
					Log.info("----fileName=%s--------", "\u8bf7\u786e\u4fdd\u6ca1\u6709\u91cd\u540d\u6587\u4ef6");
					return 2;
				}
			}
		}
		//已是文件
		return 0;
    }
    /**
     * Accepts only relative names that stay below the base after normalisation: "sub/x.txt"
     * passes, while "a/../../x" (normalised to "../x") and "/etc/x" fail. startsWith compares
     * whole name elements, so "..foo" is allowed.
     */
    private static boolean staysInDir(String fileName)
    {
    	if (fileName == null)
    	{
    		return true;
    	}
    	try {
    		java.nio.file.Path rel = Paths.get(fileName).normalize();
    		return !rel.isAbsolute() && rel.getRoot() == null && !rel.startsWith("..");
    	} catch (InvalidPathException e) {
    		return false;
    	}
    }
    /**
     * Order matters: 256 reads the key written by 255, then 258 writes that text back out.
     */
    public static void main(String[] args) throws IOException 
    {
    	System.out.println(removeimg());
    	System.out.println(sureFile("G:/22/ddd/sss","file.txt"));
    	System.out.println(sureDirs("G:/22/33/4444"));
    	ImageToString("F:/resin/webapps/limits/images/Jellyfish.jpg", "ddddd");
    	str = (String) Msg.getTmp("ddddd");
    	System.out.println(str);
    	base64StringToImageSure(str,"F:/33333/uu", "ddddd.gif");
    }
}
