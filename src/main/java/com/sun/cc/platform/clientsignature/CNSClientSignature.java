package com.sun.cc.platform.clientsignature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * CNSClientSignature manages C-function calls that implement the CNS signature
 * protocol.
 * <p>
 * Usage:<br>
 * 1) Construct Object.<br>
 * 2) ForEach chunk of data.<br>
 * --3) Update function with chunk of data. <br>
 * 4) Generate signature string from update.<br>
 * <p>
 * Or...ONE 3-step static call: {@link genSigString}.
 * <p>
 * Note:  An instance of CNSClientSignature can not be reused after calling
 * genSigString{Bytes}FromUpdate.
 *
 * @see genSigString
 */
public class CNSClientSignature {
	static {
		// The native library loads when the class is initialised, so it must be present before any
		// instance or static call.
		System.loadLibrary("sign");
	}

	private int cnsSigCtx;
	/**
	 * The native calls write their error text into this buffer. The same 4096 bytes are reused for
	 * init and final.
	 */
	private byte[] errorBuffer = new byte[4096];

    /* Return a ctx handle on success, 0 on error (message written to sbuf) */
    native int cnsClientSignInit(byte [] sbuf);

    native void cnsClientSignUpdate(
                            int ctx,
                            byte [] buf);

    native byte[] cnsClientSignFinal(
                            int ctx,
                            byte [] sbuf);

    native void cnsClientFreeCtx(int ctx);



	public CNSClientSignature()
	throws CNSSignException
	{
		this.cnsSigCtx = cnsClientSignInit(errorBuffer);
		// A zero handle means init failed, and the message is already in errorBuffer.
		if (cnsSigCtx==0) {
			throwError();
		}
	}

	/** Update the signature calculation with the given byte array. */
	public void update(byte[] buf)
	throws CNSSignException
	{
		assertActiveState();
		cnsClientSignUpdate(cnsSigCtx,buf);
	}


	/**
	* Return a signature string calculated for the given bytes.
	*/
	public static String genSigString(byte[] buf)
	throws CNSSignException
	{
		CNSClientSignature sig = new CNSClientSignature();
		sig.update(buf);
		return sig.genSigStringFromUpdate();
	}



	/**
	* Return a signature obtained from the given bytes.
	*/
	public static byte[] genSigBytes(byte[] buf)
	throws CNSSignException
	{
		CNSClientSignature sig = new CNSClientSignature();
		sig.update(buf);
		return sig.genSigBytesFromUpdate();
	}



	public byte[] genSigBytesFromUpdate()
	throws CNSSignException
	{
		assertActiveState();
		byte[] rv = cnsClientSignFinal(cnsSigCtx,errorBuffer);
		// The handle is cleared before the null check, so this instance rejects further calls even
		// when finalisation fails. Zero is the only "finished" marker that assertActiveState
		// tests.
		cnsSigCtx = 0;
		if (rv==null) {
			throwError();
		}
		return rv;
	}


	public String genSigStringFromUpdate()
	throws CNSSignException
	{
		try {
			// ISO-8859-1 maps each byte to exactly one char, so the signature bytes can be
			// recovered unchanged from the string.
			return new String(genSigBytesFromUpdate(),"ISO-8859-1");
		}
		catch(java.io.UnsupportedEncodingException e) {
			throw new CNSSignException("CNSClientSignature.generateSignatureString: "
										+"Logic error:\n"+e.getMessage());
		}
	}



	private void assertActiveState()
	throws CNSSignException
	{
		if (cnsSigCtx==0) {
			throw new CNSSignException("CNSClientSignature.update: Invalid State."+
			"  Object can not be reused after calling final");
		}
	}



	private void throwError()
	throws CNSSignException
	{
		try {
			String errorString = new String(errorBuffer,"ISO-8859-1");
			// trim strips the unused NUL padding of the buffer along with whitespace, because both
			// are at or below U+0020.
			throw new CNSSignException(errorString.trim());
		}
		catch(java.io.UnsupportedEncodingException e) {
			throw new CNSSignException("CNSClientSignature.throwError: "+
										"Logic error:\n"+e.getMessage());
		}
	}



	/**
	* A command-line utility used to make digital signatures for data files.
	* <p>
	* Usage:<br>
	* 	java -cp {CLASSPATH} com.sun.cc.platform.clientsignature.CNSClientSignature {DATAFILE_IN} {SIGNFILE_OUT}
	* <p>
	* E.g.<br>
	* 	java -cp . com.sun.cc.platform.clientsignature.CNSClientSignature filemaker_report.html myreport.html.signature
	*/
	public static void main(String[] argv) {
		if (argv.length < 2) {
			System.err.println("Usage:");
			System.err.println("   java -cp {CLASSPATH} com.sun.cc.platform.clientsignature.CNSClientSignature {DATAFILE_IN} {SIGNFILE_OUT}");
			System.exit(1);
		}

		try {
			generateSignature(argv[0],argv[1]);
		}
		catch(Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}



	private static void generateSignature(String dataFilePath,String sigFilePath)
	throws Exception
	{
		byte[] buf = new byte[2048];
		int count=0;
		CNSClientSignature sig = new CNSClientSignature();

		try (FileInputStream dataFile = new FileInputStream(new File(dataFilePath))) {
			while((count=dataFile.read(buf))>=0) {
				// read may fill only part of the 2048-byte buffer, so only count bytes are passed on.
				// A 5000-byte file is sent as chunks of 2048, 2048 and 904 bytes.
				byte[] update = new byte[count];
				System.arraycopy(buf,0,update,0,count);
				sig.update(update);
			}
		}

		try (FileOutputStream sigFile = new FileOutputStream(new File(sigFilePath))) {
			sigFile.write(sig.genSigBytesFromUpdate());
		}
	}



	@Override
	protected void finalize() throws Throwable {
		try {
			this.cnsClientFreeCtx(cnsSigCtx);
		}
		finally {
			super.finalize();
		}
	}
}
