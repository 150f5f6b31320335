package at.evronix.pos.ecr.smartpos;

/** Told by SmartPOSClient about the result of a contactless card read. */
public interface CTLSCardListener {

	/** cardId: the card's id as upper-case hex; cid: its raw bytes */
	void onCardRead(String cardId, byte[] cid);

	/** code: the reader's numeric return code; text: its name */
	void onError(String code, String text);
}
