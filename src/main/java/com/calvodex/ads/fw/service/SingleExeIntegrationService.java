/*
 * Runs the parent integration in single-exe mode, then polls the shared status map every five
 * seconds on its own thread. The polling stops once a normal-flow code appears, the integration
 * reports 4001, or the parent found no products. On success the chosen product becomes this one's
 * parent: its id and tag are stored, the PARENT_* settings are written with URL-encoded links, and
 * the integrated product record is updated.
 */
package com.calvodex.ads.fw.service;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

public class SingleExeIntegrationService extends ADSProductIntegration{

    @Override
    public void start() {
        logger.log(Level.INFO, " SingleExeIntegrationService : Started " );
        // This local executor is separate from the inherited field that stop() shuts down.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        // Put before super.start() so the parent's background task sees the flag when it reads
        // params.
        params.put("IS_SINGLE_EXE",true);
        super.start();
        // statuses after which the normal (non single exe) flow is used
        List<Integer> normalFlowStatusList = Arrays.asList(NORMAL_FLOW, 2002,
                2003, 1003, 1002);
        executorService.execute(()-> {
            boolean integrationSuccess = false;
            Long productId = null;
            // The loop ends on success, on the skip flag, or through the break when a normal-flow
            // code is found.
            while (!integrationSuccess && !skipSingleExeThread) {
                try {
                    int integrationStatus = -1;
                    Long parentProductId = CommonUtil.getParentProductId();
                    // When a parent id is already stored, integrationStatus stays -1 and each pass
                    // only sleeps until the skip flag or an interrupt ends things.
                    if (parentProductId == null) {
                        Iterator<String> it = status.keys();
                        // Every key is visited, but productId and integrationStatus keep only the
                        // last entry seen, so with several products only that one decides the
                        // outcome.
                        while (it.hasNext()) {
                            productId = Long.valueOf(it.next());
                            integrationStatus = status.getInt(String.valueOf(productId));
                        }
                    }

                    if (integrationStatus != -1) {
                        if (normalFlowStatusList.contains(integrationStatus)) {
                            logger.log(Level.INFO, " SingleExeIntegrationService : Product Already Integrated Or Integration Failed Proceeding with normal flow");
                            break;
                        } else if(integrationStatus == SINGLE_EXE_FLOW + 1) {
                            logger.log(Level.INFO, " SingleExeIntegrationService : Integration Successful ");
                            integrationSuccess = true;
                        }
                    }
                    // The sleep runs even on the pass that sets success, so exit comes about five
                    // seconds later.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    logger.log(Level.INFO, "Exception in SingleExeIntegrationService : " + e.getMessage());
                }
            }
            if(integrationSuccess) {
                // productId is non-null here, since success needs a status key to have been
                // scanned.
                String parentAppName = CommonUtil.getProductName(productId);
                logger.log(Level.INFO, " SingleExeIntegrationService : Updating Parent product details as " + parentAppName);

                String integrationUrl = CommonUtil.getProductParamValue(productId, "PARENT_JUMPTO_URL");
                String productActivationUrl = CommonUtil.getProductParamValue(productId, "PARENT_ACTIVATION_URL");

                CommonUtil.setParentProductId(productId);
                StartupUtil.addParentProduct(CommonUtil.getProductTagName(productId));
                CommonUtil.setProductParamValue("PARENT_APP", parentAppName);
                CommonUtil.setProductParamValue("PARENT_APP_SEQNO", CommonUtil.getSequenceNoByProductId(productId));
                CommonUtil.setProductParamValue("PARENT_APP_LOCALE",I18NUtil.getProductLocale().toString());
                try {
                    if(integrationUrl!=null) {
                        CommonUtil.setProductParamValue("PARENT_JUMPTO_URL", URLEncoder.encode(integrationUrl, "UTF-8"));
                    }
                    if(productActivationUrl!=null) {
                        CommonUtil.setProductParamValue("PARENT_ACTIVATION_URL", URLEncoder.encode(productActivationUrl, "UTF-8"));
                    }
                    // Sits inside the try, so it is skipped if encoding throws; UTF-8 is a
                    // standard charset, so in practice it runs.
                    CommonUtil.updateIntegratedProduct(productId, parentAppName);
                } catch (UnsupportedEncodingException e) {
                    logger.log(Level.INFO, "Exception in SingleExeIntegrationService : " + e.getMessage());
                }
            }
        });
        executorService.shutdown();
    }

}
