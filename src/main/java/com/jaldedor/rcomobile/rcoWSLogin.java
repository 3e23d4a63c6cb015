/*
 * Sends SOAP 1.1 requests through ksoap2 to a .NET web service whose endpoint is the caller's base
 * address plus a fixed path. The operations are login, fetching and sending a licence agreement,
 * and reading the latest version number. Each call builds a SoapObject, wraps it in an envelope
 * with dotNet set and posts it with HttpTransportSE. Failures come back as strings rather than
 * thrown exceptions. Agreement text is compressed in both directions: it is inflated from Base64
 * deflate data when fetched and deflated into a byte array when sent. No mutable state is shared;
 * the fields are constants, so the calls can be made in any order.
 */
package com.jaldedor.rcomobile;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class rcoWSLogin {
	
	private static final String LogTAG = "rcoMobile";

	/**
	 * Each SOAPAction pairs with an operation name below. Both agreement-sending methods use
	 * SOAP_ACTIONSEND with SENDOPERATION_NAME.
	 */
	public final String SOAP_ACTION = "http://tempuri.org/Login";
	public final String SOAP_ACTION1 = "http://tempuri.org/LicenceAgreement";
	public final String SOAP_ACTIONSEND = "http://tempuri.org/DriverLicenceAgreement";
	public final String SOAP_ACTIONSEND2 = "http://tempuri.org/GetRCOMobileLatestVersionNumber";
	public final String OPERATION_NAME = "Login";
	public final String OPERATION_NAME1 = "LicenceAgreement";
	public final String OPERATION_NAME2 = "GetRCOMobileLatestVersionNumber";
	public final String SENDOPERATION_NAME = "DriverLicenceAgreement";
	public final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
	/**
	 * Appended as is to the caller's address, so an address ending in a slash produces a double
	 * slash before this path.
	 */
	public final String SOAP_ADDRESSPART = "/rcomobileservice/service.asmx";
	
	/**
	 * Returns the server's login reply as text. An XML parse failure gives "Server Error", and any
	 * other failure gives the exception's toString, so callers must tell these apart by content.
	 */
	public String Call(String driver,String pin,String address) {
		
		String fulladdress = address + SOAP_ADDRESSPART;
		
		SoapObject soapReq = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);

		PropertyInfo propDriverNum = new PropertyInfo();
		propDriverNum.setName("DriverNumber");
		propDriverNum.setValue(driver);
		// The value stays the caller's string; only the declared type is Integer.
		propDriverNum.setType(Integer.class);
		soapReq.addProperty(propDriverNum);
		
		PropertyInfo propPIN = new PropertyInfo();
		propPIN.setName("PIN");
		propPIN.setValue(pin);
		propPIN.setType(Integer.class);
		soapReq.addProperty(propPIN);

		SoapSerializationEnvelope envs = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// dotNet makes ksoap2 namespace-qualify the parameters, as ASP.NET services expect.
		envs.dotNet = true;
		envs.setOutputSoapObject(soapReq);

		HttpTransportSE httpTransport = new HttpTransportSE(fulladdress);

		
		Object response = null;
		try {
			httpTransport.call(SOAP_ACTION, envs);
			// For a single-value reply, getResponse gives the primitive result, whose toString is
			// the returned text.
			response = envs.getResponse();
			Log.i(LogTAG, response.toString());

		} catch (XmlPullParserException e) {
			Log.e(LogTAG, "" + e.getMessage(), e);
			response = "Server Error";
		} catch (Exception oe) {
			Log.e(LogTAG, "" + oe.getMessage(), oe);
			response = oe.toString();
		}

		return response.toString();
	}

	/**
	 * Takes no request parameters and returns the inflated agreement text, or "ERROR" when the
	 * reply is empty or cannot be decoded and inflated.
	 */
	public String Call_forAgreement(String address) {
		
		String fulladdress = address + SOAP_ADDRESSPART;

		SoapObject soapReq = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME1);

		SoapSerializationEnvelope envs = new SoapSerializationEnvelope(SoapEnvelope.VER11);

		envs.dotNet = true;
		envs.setOutputSoapObject(soapReq);

		HttpTransportSE httpTransport = new HttpTransportSE(fulladdress);

		Object response = null;
		try {
			httpTransport.call(SOAP_ACTION1, envs);
			response = envs.getResponse();
			Log.i(LogTAG, response.toString());

		} catch (XmlPullParserException e) {
			Log.e(LogTAG, "" + e.getMessage(), e);
			response = "Server Error";
		} catch (Exception oe) {
			Log.e(LogTAG, "" + oe.getMessage(), oe);
			response = oe.toString();
		}

		String input = response.toString();
		String output;

		// Only an empty response goes straight to ERROR. Any other text, including the error
		// strings above, is passed to the Base64 decoder, and text it cannot decode gives ERROR.
		if (!input.equals("")) {
			try {
			// The agreement arrives as Base64 of a deflated stream
			byte[] compressed = Base64.decode(input, Base64.DEFAULT);

				ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
				ByteArrayInputStream in = new ByteArrayInputStream(compressed);
				InflaterInputStream zin = new InflaterInputStream(in);

				int b;
				Log.i(LogTAG, "Decrypting Order Stream....");

				// Reads one byte at a time until -1 marks the end of the inflated data. A corrupt
				// deflate stream raises an IOException, which leads to ERROR.
				while ((b = zin.read()) != -1) {
					decompressed.write(b);
				}

				byte[] byteReturn = decompressed.toByteArray();

				// Decodes with the platform default charset, which is UTF-8 on Android.
				output = new String(byteReturn);
				Log.i(LogTAG, "Order Stream Decrypted.");
				Log.i(LogTAG, "Order Data Received From Server");

			} catch (IOException | IllegalArgumentException i) {
				Log.i(LogTAG, i.getMessage());
				output = "ERROR";
			}
		} else {
			Log.e(LogTAG, "ERROR - Sync Failure");
			output = "ERROR";
		}

		return output;
	}

	/**
	 * Deflates the agreement XML and sends it with the driver number and PIN. It returns the
	 * server text only when that text equals "Success" ignoring case; anything else becomes
	 * "ERROR".
	 */
	public String AgreementwithSign(String XML, String address, String driver, String pin) {
		
		// The PIN is masked here, but the full XML and driver number are still printed.
		System.out.println("XMLData: " + XML.toString() + " \n pin: " + "****" + "driver: " + driver);				
		// These default-charset bytes are what gets compressed and sent.
		byte[] input = XML.getBytes();
	
		try {
			byte[] bytes = XML.getBytes("UTF-8");
			Base64.encodeToString(bytes,Base64.DEFAULT);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} 
		
		byte[] output;

		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DeflaterOutputStream ds = new DeflaterOutputStream(os);
			ds.write(input, 0, input.length);
			// close finishes the deflater, writing the remaining compressed data and trailer.
			// Reading os before this would give a truncated stream.
			ds.close();
			output = os.toByteArray(); // The compressed version of agreement.
		} catch (IOException e) {
			Log.e(LogTAG, "" + e.getMessage());
			return "ERROR";
		}

		String fulladdress = address + SOAP_ADDRESSPART;
		
		SoapObject soapReq = new SoapObject(WSDL_TARGET_NAMESPACE, SENDOPERATION_NAME);
		
		PropertyInfo propXML = new PropertyInfo();
		propXML.setName("XML");
		propXML.setValue(output);
		propXML.setType(byte[].class);
		soapReq.addProperty(propXML);
		
		PropertyInfo propDriverNum = new PropertyInfo();
		propDriverNum.setName("DriverNumber");
		propDriverNum.setValue(driver);
		propDriverNum.setType(Integer.class);
		soapReq.addProperty(propDriverNum);
		
		PropertyInfo propPIN = new PropertyInfo();
		propPIN.setName("PIN");
		propPIN.setValue(pin);
		propPIN.setType(Integer.class);
		soapReq.addProperty(propPIN);

		System.out.println("request: " + soapReq);
		SoapSerializationEnvelope envs = new SoapSerializationEnvelope(SoapEnvelope.VER11);

		envs.dotNet = true;
		// Registers a marshaller for byte[], so the XML property is serialized as base64Binary.
		new MarshalBase64().register(envs); // serialization
		envs.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";

		envs.setOutputSoapObject(soapReq);

		HttpTransportSE httpTransport = new HttpTransportSE(fulladdress);

		Object response = null;
		
		try {
			
			httpTransport.call(SOAP_ACTIONSEND, envs);
			response = envs.getResponse();
			Log.i(LogTAG, response.toString());
			System.out.println("resp:" + response.toString());
			

		} catch (XmlPullParserException e) {
			Log.e(LogTAG, "" + e.getMessage(), e);
			response = "Server Error";
		} catch (Exception oe) {
			Log.e(LogTAG, "" + oe.getMessage(), oe);
			response = oe.toString();

		}
		
		// For example, "SUCCESS" is returned as received, while "Server Error" or an exception
		// string becomes "ERROR".
		if(response.toString().equalsIgnoreCase("Success")) {
	    	  return response.toString();
		} else {
			Log.e(LogTAG, "ERROR - Sync Failure");
			return "ERROR";
		}
	}
	
	/**
	 * Returns true only for an HTTP 200 reply. Redirects within the same protocol are followed by
	 * default, so a redirect to a 200 page also counts. A malformed URL, connection failure or any
	 * other exception gives false.
	 */
	public static boolean checkIfURLExists(String targetUrl) {
        HttpURLConnection httpUrlConn;
        boolean result = false;
        
        try {
                httpUrlConn = (HttpURLConnection) new URL(targetUrl).openConnection();
                
                if (httpUrlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        result = true;	
                }
                // Reached only when no exception was thrown before it.
                httpUrlConn.disconnect();
        } catch (Exception e) {
        	Log.e(LogTAG, "" + e.getMessage());
        }
        
		return result;
    }
	
	/**
	 * Sends the same deflated agreement without driver number or PIN and returns the raw reply
	 * text. Unlike AgreementwithSign, it applies no "Success" check. Because it has a single
	 * catch, an XML parse failure returns the exception's toString rather than "Server Error".
	 */
	public String AgreementwithSign1(String XML, String address) {				
		
		System.out.println("XLMData: " + XML.toString());
		
		byte[] input = XML.getBytes();

		byte[] output;

		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DeflaterOutputStream ds = new DeflaterOutputStream(os);
			ds.write(input, 0, input.length);
			ds.close();
			output = os.toByteArray(); // The compressed version of agreement.
		} catch (IOException e) {
			Log.e(LogTAG, "" + e.getMessage());
			return "ERROR";
		}

		
		String fulladdress = address + SOAP_ADDRESSPART;
		
		SoapObject soapReq = new SoapObject(WSDL_TARGET_NAMESPACE,
				SENDOPERATION_NAME);

		PropertyInfo propXML = new PropertyInfo();
		propXML.setName("XML");
		propXML.setValue(output);
		propXML.setType(byte[].class);
		soapReq.addProperty(propXML);

		SoapSerializationEnvelope envs = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);

		envs.dotNet = true;
		new MarshalBase64().register(envs); // serialization
		envs.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";

		envs.setOutputSoapObject(soapReq);

		HttpTransportSE httpTransport = new HttpTransportSE(fulladdress);

		Object response = null;
		try {
			httpTransport.call(SOAP_ACTIONSEND, envs);
			response = envs.getResponse();
			Log.i(LogTAG, response.toString());

		} catch (Exception oe) {
			Log.e(LogTAG, "" + oe.getMessage());
			response = oe.toString();

		}
		return response.toString();

	}
	// Call for get latest version code from the server..
	public String CallforVersionCode(String address)
	{

		// The request carries no parameters. The result is the server's version text, or the same
		// "Server Error" or exception strings as Call.
		String fulladdress = address + SOAP_ADDRESSPART;

		SoapObject soapReq = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME2);

		SoapSerializationEnvelope envs = new SoapSerializationEnvelope(SoapEnvelope.VER11);

		envs.dotNet = true;
		envs.setOutputSoapObject(soapReq);

		HttpTransportSE httpTransport = new HttpTransportSE(fulladdress);

		Object response = null;
		try {
			httpTransport.call(SOAP_ACTIONSEND2, envs);
			response = envs.getResponse();
			Log.i(LogTAG, response.toString());

		} catch (XmlPullParserException e) {
			Log.e(LogTAG, "" + e.getMessage(), e);
			response = "Server Error";
		} catch (Exception oe) {
			Log.e(LogTAG, "" + oe.getMessage(), oe);
			response = oe.toString();
		}
		
		
		return response.toString();

	}	
	
}
