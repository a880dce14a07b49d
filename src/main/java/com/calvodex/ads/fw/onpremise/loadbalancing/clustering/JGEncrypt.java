/*
 * Supplies the JGroups SYM_ENCRYPT protocol with an AES key taken from a cluster parameter rather
 * than a keystore. readSecretKeyFromKeystore delegates to getSecretKey, which decodes the stored
 * Base64 key or, when none is stored, generates one and saves it under the same parameter.
 */
package com.calvodex.ads.fw.onpremise.loadbalancing.clustering;

import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.jgroups.protocols.SYM_ENCRYPT;

public class JGEncrypt extends SYM_ENCRYPT
{

    /**
     * This overridden method is for retrieving the secret symmetric key from the cluster parameters
     */
    protected void readSecretKeyFromKeystore() throws Exception
    {
        SecretKey tempKey = null;
        try
        {
            // A key already set is kept; only a null key leads to the lookup.
            if(secret_key==null)
            {
                tempKey=getSecretKey();
				if(tempKey==null)
				{
					throw new Exception("Unable to retrieve key '" + alias + "' from keystore " + keystore_name);
				}
				secret_key=tempKey;
				// The algorithm name is replaced by the key's own only while it is exactly AES.
				if(sym_algorithm.equals("AES"))
				{
					sym_algorithm=tempKey.getAlgorithm();
                }
            }
        }
        catch(Exception ex)
        {
            // Failures, including the missing-key exception above, are printed and not rethrown,
            // so secret_key can stay null.
            ex.printStackTrace();
        }
    }


    /**
     * To retrieve secret symmetric key
     * 
     * @return SecretKey to encrypt the communication
     */
    public static SecretKey getSecretKey()
    {
        SecretKey secret_key=null;
        try
        {
            String key = ClusterUtil.getClusterParam("JGRP_SECRET_KEY");
            if(key!=null)
            {
                secret_key= new SecretKeySpec(Base64.decodeBase64(key), "AES");
            }
            else
            {
                // With no stored key a new 128-bit AES key is made; its 16 encoded bytes become a
                // 24-character Base64 string that is stored for later reads.
                KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                keyGen.init(128);
                secret_key=keyGen.generateKey();
                byte[] bytes=secret_key.getEncoded();
                if(bytes!=null)
                {
                    key=Base64.encodeBase64String(bytes);
                    ClusterUtil.setClusterParam("JGRP_SECRET_KEY",key);
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return secret_key;
    }
}
