package com.adventnet.sym.adsm.common.webclient.contacts;

import com.adventnet.sym.adsm.common.webclient.csv.CSVUserAction;

/**
 * Runs the CSV user action unchanged for contacts.
 */
public class CSVContactAction extends CSVUserAction {

 /**
  * Creates a new instance of CSVContactAction
  */
 public CSVContactAction() {
 }
}
