package at.evronix.pos.ecr;

/** Which copy of a receipt; the name is printed as the copy's title. */
public enum ReceiptHeader {
	/** the merchant's copy */
	SALES,
	/** the customer's copy */
	CUSTOMER
}
