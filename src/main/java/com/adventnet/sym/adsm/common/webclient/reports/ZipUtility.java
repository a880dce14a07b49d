/*
 * Packs report files into a zip4j archive under a storage directory and, when asked, streams it
 * out. Every overload passes nulls to the six-argument makeZip for the parts it omits. That method
 * builds the archive path, picks the files and writes them with DEFLATE. Only when an HTTP
 * response or an output stream is supplied does it copy the archive there and delete the source
 * files.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.FileManager;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class ZipUtility {

    String strSource = "";
    String strTarget = "";
    String strSubstring = "";
    static AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();

    /**
     * Zips every entry of storageDir into the default archive and neither streams nor deletes
     * anything.
     */
    public static void makeZip(String storageDir,String password)throws Exception{
        makeZip(storageDir,password,null,null,null);
    }

    public static void makeZip(String storageDir,String password, ArrayList<String> list, String zipName)throws Exception{
        makeZip(storageDir, password, list, null, zipName);
    }

    public static void makeZip(String storageDir,String password, ArrayList<String> list,HttpServletResponse response)throws Exception{
        makeZip(storageDir,password,list,response,null);
    }

    public static void makeZip(String storageDir,String password, ArrayList<String> list,HttpServletResponse response,String zipName)throws Exception{
        makeZip(storageDir,password,list,response,zipName,null);
    }

    public static void makeZip(String storageDir,String password, ArrayList<String> list,HttpServletResponse response,String zipName,OutputStream outputStream)throws Exception{
        ArrayList<File> filesList = new ArrayList<>();

        String resultFile=storageDir+File.separator;

        // A null or empty zipName falls back to the default, e.g. storageDir "/tmp/r" gives
        // "/tmp/r" + separator + "admp-reports.zip".
        if(zipName!=null && !zipName.equals("")){
            resultFile+=zipName;
        }else{
            resultFile+="admp-reports.zip";
        }

        // Any archive already at this path is removed first, so the new entries do not join an old
        // zip.
        File resFile = new File(resultFile);
        if(resFile.exists()){
            resFile.delete();
        }

        ZipFile zipFile = new ZipFile(resultFile);
        ZipParameters zp = new ZipParameters();
        zp.setCompressionMethod(CompressionMethod.DEFLATE);
        zp.setCompressionLevel(CompressionLevel.NORMAL);
        // With a null or empty password the entries stay unencrypted; otherwise each one is
        // AES-256 encrypted with the password set on the ZipFile.
        if(password!=null && !password.equals("")){
            zp.setEncryptFiles(true);
            zp.setEncryptionMethod(EncryptionMethod.AES);
            zp.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
            zipFile.setPassword(password.toCharArray());
        }

        // With an explicit list, paths that do not exist are dropped silently. Without one, every
        // entry of storageDir is zipped, and list is rebuilt from their canonical paths so the
        // same files can be deleted afterwards.
        if(list!=null){
            for (String file : list) {
                if(new File(file).exists()){
                    filesList.add(new File(file));
                }
            }
        }else{
            File dir = new File(storageDir);
            if (dir.isDirectory()) {
                File[] fList = dir.listFiles();
                list = new ArrayList<>();
                for (int i = 0; i < fList.length; i++) {
                    filesList.add(fList[i]);
                    String path = fList[i].getCanonicalPath();
                    list.add(path);
                }
            }
        }

        zipFile.addFiles(filesList,zp);

        // The response wins over outputStream, and the download name is fixed whatever zipName
        // was. Only the files in list are deleted; nothing here removes the archive itself.
        if(response!=null){
            response.reset();
            response.setContentType("application/zip");
            response.setHeader("content-disposition", "attachment;filename=ADMPReports.zip");
            Files.copy(Paths.get(resultFile),response.getOutputStream());
            FileManager.deleteFiles(list);
        }else if(outputStream!=null){
            Files.copy(Paths.get(resultFile),outputStream);
            FileManager.deleteFiles(list);
        }
    }
}
