// Stand-in for the SmartPOS device's SDK, which no registry serves; a device build uses the SDK's jar instead.
package at.tecs.smartpos;

/** Handle on a detected card; the stand-in offers no card commands. */
public class CardControl {

	CardControl() {
	}
}
