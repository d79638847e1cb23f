package com.sun.cc.platform.clientsignature;

/** Thrown when a CNS client signature can not be made. */
public class CNSSignException extends Exception {
	public CNSSignException(String message)
	{
		super(message);
	}
}
