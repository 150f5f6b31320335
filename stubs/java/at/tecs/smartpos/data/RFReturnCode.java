// Stand-in for the SmartPOS device's SDK, which no registry serves; a device build uses the SDK's jar instead.
package at.tecs.smartpos.data;

/** Return codes of the contactless reader. */
public enum RFReturnCode {
	SUCCESS(0),
	/** no card came within the timeout */
	TIMEOUT(1);

	public final int value;

	RFReturnCode(int value) {
		this.value = value;
	}
}
