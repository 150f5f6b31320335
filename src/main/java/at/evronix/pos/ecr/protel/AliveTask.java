package at.evronix.pos.ecr.protel;

import java.text.SimpleDateFormat;
import java.util.TimerTask;

/** Runs when the PMS has sent nothing for the alive period (PMS reschedules it on every message). */
class AliveTask extends TimerTask {

	private final PMS pms;
	private final int alive;

	AliveTask(PMS pms, int alive) {
		this.pms = pms;
		this.alive = alive;
	}

	@Override
	public void run() {
		pms.log.warn("No message from the PMS for " + alive / 1000 + " sec, last one at "
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(pms.lastAlive));
	}
}
