/*
 * Resolves every external XML entity to one local file: the path given at construction.
 */
package com.adventnet.sym.adsm.security.server;

import java.io.File;
import java.io.FileInputStream;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class ADMPResolver extends DefaultHandler {
    private String webPath = "";
    public ADMPResolver(String webPath){
        this.webPath = webPath;
        
    }
    
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        InputSource source = null;
        
        System.out.println(" PUVLID "+publicId+" DD "+systemId);
        try {
            FileInputStream fisInputStream = new FileInputStream(new File(webPath));
            source = new InputSource(fisInputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return source;
    }
    
}
