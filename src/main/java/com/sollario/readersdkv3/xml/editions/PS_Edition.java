package com.sollario.readersdkv3.xml.editions;

/**
 * One edition of a publication; date is dd/MM/yyyy.
 */
public class PS_Edition {
	public String editionguid;
	public String date;
}
