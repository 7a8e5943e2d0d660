/*
 * Timer task run on each snapshot tick to refresh agent data and advance the unread snapshot
 * counter.
 */
package com.eg.jtm;

import java.util.TimerTask;

class SnapshotTaker extends TimerTask {

	// timertask run method
	public void run() {
        // An exception thrown by updateTC skips this tick's counter increment.
        try{ 
        if (PropsManager.TalkingToAgent)
        	UPDManager.updateTC(); 
           SnapshotManager.incrSnapshotCtr();
        }          
        catch (Exception e) {
            JTMLog.logger.error("Exception in run method of SnapshotTaker Thread ", e);
        }
}
	
}
