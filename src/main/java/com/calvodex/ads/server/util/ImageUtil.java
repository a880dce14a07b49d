/*
 * Measures images by fetching them over a URL, and saves uploaded images under a web application
 * folder. getImageDimension builds the URL from the first line of webclient.conf plus the encoded
 * image path. It then passes that URL to getImageProperties, which reads the first image's width
 * and height and caps each one. storeFile writes uploaded bytes beneath imageDir, but only after
 * isWithinImageDir confirms that both the target folder and the target file resolve inside it.
 */
package com.calvodex.ads.server.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.struts.upload.FormFile;

public class ImageUtil {
	/**
	 * Resolved once when the class loads, as user.dir/../webapps/ads/ with a trailing separator,
	 * so sub-paths are appended to it directly.
	 */
	private static String imageDir = System.getProperty("user.dir")+File.separator+".."+File.separator+"webapps"+File.separator+"ads"+File.separator;
	private static Logger logger = Logger.getLogger(ImageUtil.class.getName());
	/**
	 * Method to calculate the width and height of an image
	 * @param imagePath - path for the image.
	 * @param defaultWidth - Max width of the image
	 * @param defaultHeight - Max height of the image
	 * @return Properties with width and height
	 */
	public static Properties getImageDimension(String imagePath, int defaultWidth, int defaultHeight){
		Properties props = new Properties();
		FileInputStream fis = null;
		InputStreamReader is = null;
		BufferedReader bufRead = null;
		try{
			// If server.home/conf/webclient.conf does not exist, the empty Properties created
			// above is returned.
			String fileHome = System.getProperty("server.home") + File.separator + "conf";
			File clientFile = new File(fileHome + File.separator + "webclient.conf");
			if (clientFile.exists()){
				fis = new FileInputStream(clientFile);
				is = new InputStreamReader(fis);
				bufRead = new BufferedReader(is);
				// Only the first line is read, and it serves as the base URL that the image path
				// is appended to.
				String serverPath = bufRead.readLine();
				String imageUrl = "";
				// Each segment is encoded on its own so the slashes stay as separators. URLEncoder
				// turns a space into '+', which is then replaced with %20, so "logos/my logo.png"
				// becomes "logos/my%20logo.png". The tokenizer drops empty segments, so "a//b"
				// becomes "a/b".
				StringTokenizer st = new StringTokenizer(imagePath, "/");
				while(st.hasMoreTokens()){
					if(!imageUrl.equals("")){
						imageUrl = imageUrl +"/";
					}
					String path = st.nextToken();
					imageUrl = imageUrl+URLEncoder.encode(path, System.getProperty("file.encoding")).replace("+", "%20");
				}
				String url =serverPath +"/"+imageUrl;
				props = getImageProperties(url, defaultWidth, defaultHeight);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(fis != null){
					fis.close();
				}
				if(is != null){
					is.close();
				}
				if(bufRead != null){
					bufRead.close();
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return props;
	}
	/**
	 * 
	 * @param url - URL of the image
	 * @param defaultWidth - Max width of the image
	 * @param defaultHeight - Max height of the image
	 * @return - image dimension
	 */
	public static Properties getImageProperties(String url, int defaultWidth, int defaultHeight){
		Properties props = new Properties();
		// -1 means unknown; if the URL cannot be opened, both values stay -1 and are still stored
		// in the result.
		int imageWidth = -1;
		int imageHeight =  -1;
		InputStream in = null;
		ImageInputStream iis = null;
		try{
			try{
				in= new URL(url).openStream();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			if(in != null){
				iis = ImageIO.createImageInputStream(in);
				Iterator readers = ImageIO.getImageReaders(iis);
				// Uses the first reader that ImageIO offers, and index 0 selects the first image
				// in the stream.
				ImageReader reader = (ImageReader)readers.next();
				reader.setInput(iis,true);
				imageWidth = reader.getWidth(0);
				imageHeight = reader.getHeight(0);
				logger.log(Level.INFO, "URL .....:::"+url+":::.........width="+imageWidth+", height="+imageHeight);
			}
			// A limit of -1 turns capping off. Each dimension is capped on its own without keeping
			// the aspect ratio, so 800x600 with limits 400 and -1 gives 400x600.
			if(defaultWidth != -1 && imageWidth > defaultWidth){
				imageWidth = defaultWidth;
			}
			if(defaultHeight != -1 && imageHeight > defaultHeight){
				imageHeight = defaultHeight;
			}
			props.put("ImageWidth", new Integer(imageWidth));
			props.put("ImageHeight", new Integer(imageHeight));
			
		
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				in.close();
				iis.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return props;
	}
	/**
	 * 
	 * @param formFile - Image file to store in the server.
	 * @param args - args[0]-- fileName to store the image, args[1]-- Directory in which the image should be stored
	 * @return - stored file path relative to the image directory
	 * @throws Exception
	 */
	public static String storeFile(FormFile formFile, String ... args) throws Exception {
        FileOutputStream fout = null;
        try {
            InputStream fileInput = formFile.getInputStream();
            byte[] file = new byte[fileInput.available()];
            fileInput.read(file);
            String imageLocation = imageDir;
            // Requires at least two args. args[1] is joined to the name without a separator, so a
            // subfolder must end with one: "logos/" and "a.png" go to imageDir/logos/a.png. An
            // empty args[1] stores the file directly in imageDir.
            if (!"".equals(args[1])) {
                imageLocation = imageDir + args[1];
            }
            File saveDir = new File(imageLocation);
            File writeFile = new File(imageLocation+args[0]);
            // Both paths are checked in canonical form, so ".." segments or links that lead
            // outside the base throw before any folder is created or any byte is written.
            if (!isWithinImageDir(saveDir) || !isWithinImageDir(writeFile)) {
                throw new IllegalArgumentException("Invalid file location");
            }
            if (!saveDir.exists()) {
           	 saveDir.mkdirs();
            }
            logger.log(Level.INFO, "Stored location :: "+imageLocation +" :: "+args[0]);
            fout = new FileOutputStream(writeFile);
            fout.write(file);
            // Returns the path relative to imageDir, for example "logos/a.png".
            return args[1]+args[0];
		} catch (Exception ex) {
            // The exception is rethrown unchanged; the finally block still closes the output
            // stream.
            throw ex;
        } finally {
        	try{
        	    if (fout != null) {
        	        fout.close();
        	    }
        	}
            catch(Exception e){
            	e.printStackTrace();
            }    
        }
      
	}

	/**
	 * getCanonicalPath drops imageDir's trailing separator, so one is added back before the prefix
	 * test. This stops a sibling such as ".../adsx" from matching the base ".../ads", while the
	 * base itself is accepted through the equals test.
	 */
	private static boolean isWithinImageDir(File file) throws Exception {
		String base = new File(imageDir).getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.equals(base) || path.startsWith(base + File.separator);
	}

}
