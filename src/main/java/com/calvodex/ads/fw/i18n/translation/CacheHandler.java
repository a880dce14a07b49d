/*
 * Once run, empties the translation search cache, allows rescheduling, and cancels itself.
 */
package com.calvodex.ads.fw.i18n.translation;

import java.util.TimerTask;

public class CacheHandler extends TimerTask {

	@Override
	public void run() {
		TranslationHandler.isTimerDisabled = true;
		TranslationHandler.resultMapping.clear();
		cancel();
	}

}
