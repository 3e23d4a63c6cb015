/*
 * Wraps calls to a SOAP order web service for a mobile driver client, built on ksoap2 envelopes
 * sent over HTTP. Each public method builds a request element for one operation, adds named and
 * typed properties, posts it with the matching SOAP action to the caller's base address plus the
 * fixed service path, and reduces the reply to a string, boolean, int or two-element array.
 * Outgoing order and image XML is usually zlib-compressed and sent as Base64 binary. Incoming
 * order streams are Base64-decoded and inflated back to text. All fields are constants, so methods
 * share no state and can be called in any order, each blocking on network I/O.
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

/**
 * Holds only final constants, so one instance can serve any number of calls.
 */
public class rcoWSSync {

    /**
     * Tag used by every Log call in the class, so all service traffic can be filtered under one
     * name.
     */
    private static final String LogTAG = "rcoMobile";
	/**
	 * Each SOAP action is the target namespace followed by one of the operation names below. The
	 * action goes in the HTTP SOAPAction header while the name becomes the request element, so a
	 * renamed operation needs both constants changed together.
	 */
	public final String SOAP_ACTION="http://tempuri.org/OrdersToMobile"; 
	public final String SOAP_ACTIONSEND="http://tempuri.org/OrdersFromMobile"; 
	public final String SOAP_ACTIONSYNC="http://tempuri.org/OrdersFromMobileAndBack"; 
	public final String SOAP_ACTIONCONF="http://tempuri.org/ConfirmationFromMobile";
	public final String SOAP_ACTIONTRANS="http://tempuri.org/OrderTransfer"; 
	public final String SOAP_ACTIONNEXT="http://tempuri.org/NextOrderDriver"; 
	public final String SOAP_ACTIONISENDIMAGE="http://tempuri.org/OrderImagesFromMobile";
	public final String SOAP_ACTIONISENDIMAGESTR="http://tempuri.org/OrderImagesAsStringFromMobile";
	
	public final String OPERATION_NAME="OrdersToMobile";
	public final String SENDOPERATION_NAME="OrdersFromMobile";
	public final String SYNCOPERATION_NAME="OrdersFromMobileAndBack";
	public final String CONFOPERATION_NAME="ConfirmationFromMobile";
	public final String TRANSFEROPERATION_NAME="OrderTransfer";
	public final String NEXTOPERATION_NAME="NextOrderDriver";
	public final String IMAGESENDOPERATION_NAME="OrderImagesFromMobile";
	public final String IMAGESENDSTROPERATION_NAME="OrderImagesAsStringFromMobile";
	
	/**
	 * Namespace of every request element; it must stay the prefix of the SOAP action strings
	 * above.
	 */
	public final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
	/**
	 * Appended directly to the base address each method receives. Because it starts with a slash,
	 * a base ending in a slash gives a doubled slash.
	 */
	public final String SOAP_ADDRESSPART = "/rcomobileservice/service.asmx";
	
	
	/**
	 * Push order images to WebService
	 * @param DriverNumber driver number
	 * @param DeviceIDv device id
	 * @param XML image data as XML
	 * @param URL server base address
	 * @return the server response, or the error text
	 */
	
	public String OrderImagesFromMobile(String DriverNumber, String DeviceIDv,String XML,String URL){
		
		//compress XML
		
		byte[] prepDeflate = XML.getBytes();

		// Filled only by the compression block below; the early return in its catch keeps it from
		// being read unset.
		byte[] XMLBytes;
		
		// DeflaterOutputStream writes zlib-format data. close() must run before toByteArray()
		// because closing finishes the deflate stream and flushes its trailing bytes; reading the
		// buffer earlier gives a truncated stream the server cannot inflate.
		try {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    DeflaterOutputStream zos = new DeflaterOutputStream(bos);
	    zos.write(prepDeflate, 0, prepDeflate.length);
	    zos.close();
	    XMLBytes = bos.toByteArray();
		}
		catch(IOException e)
		{
			Log.e(LogTAG,""+ e.getMessage());
			// A compression failure ends the call here, before any network traffic, with the fixed
			// text ERROR as the result.
			return "ERROR";
		}
		
       try {
		byte[] utf8 = XML.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		String full_address = URL + SOAP_ADDRESSPART;
		SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE,IMAGESENDOPERATION_NAME);
		
		PropertyInfo DriverNumLoc= new PropertyInfo();
		DriverNumLoc.setName("DriverNumber");
		DriverNumLoc.setValue(DriverNumber);
		// The driver number stays a String value; only the declared property type is Integer,
		// which governs how the envelope labels it.
		DriverNumLoc.setType(Integer.class);
		request.addProperty(DriverNumLoc);
		
		PropertyInfo DeviceIDLoc = new PropertyInfo();
		DeviceIDLoc.setName("DeviceID");
		DeviceIDLoc.setValue(DeviceIDv);
		DeviceIDLoc.setType(String.class);
		request.addProperty(DeviceIDLoc);
		
		PropertyInfo XMLLoc = new PropertyInfo();
		XMLLoc.setName("XML");
		// The compressed bytes, not the XML text, go into the request; MarshalBase64 registered
		// below turns them into Base64 text inside the envelope.
		XMLLoc.setValue(XMLBytes);
		XMLLoc.setType(byte[].class);
		request.addProperty(XMLLoc);
		  
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope (SoapEnvelope.VER11);
		// Marks the envelope for a .NET-style service, which changes how ksoap2 writes element
		// namespaces and reads the reply.
		envelope.dotNet = true;

        // Without this marshaller the envelope has no mapping for byte[] values and cannot
        // serialize the XML property.
        new MarshalBase64().register(envelope); // serialization
		
		envelope.encodingStyle="http://schemas.xmlsoap.org/soap/encoding/";
		
		envelope.setOutputSoapObject(request);
		
		HttpTransportSE httpTransport = new HttpTransportSE(full_address);
		Object obj;
		try {
			// Blocks until the HTTP exchange finishes, then parses the reply into the envelope.
			// Any transport, HTTP or SOAP fault error lands in the catch below.
			httpTransport.call(SOAP_ACTIONISENDIMAGE, envelope);
			// For a simple return value this is the single result of the reply body, whose
			// toString gives its text.
			obj = envelope.getResponse();
			Log.i(LogTAG,obj.toString());
		} catch (Exception exception) {
			Log.e(LogTAG,""+ exception.getMessage());
			// The exception text takes the place of the reply, so callers must tell success from
			// failure by the returned content.
			obj=exception.toString();
		}
		
		return obj.toString();
	}
	
	/**
	 * Sends the same three properties as OrderImagesFromMobile but with the XML as a plain,
	 * uncompressed string under the string-variant operation and action. Failures return the
	 * exception text, as there.
	 */
	public String OrderImagesAsStringFromMobile(String DriverNumber, String DeviceID,String XML,String URL){


		
		String full_address = URL + SOAP_ADDRESSPART;
		SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE,IMAGESENDSTROPERATION_NAME);
		
		PropertyInfo DriverNumLoc= new PropertyInfo();
		DriverNumLoc.setName("DriverNumber");
		DriverNumLoc.setValue(DriverNumber);
		DriverNumLoc.setType(Integer.class);
		request.addProperty(DriverNumLoc);
		
		PropertyInfo DeviceIDLoc = new PropertyInfo();
		DeviceIDLoc.setName("DeviceID");
		DeviceIDLoc.setValue(DeviceID);
		DeviceIDLoc.setType(String.class);
		request.addProperty(DeviceIDLoc);
		
		PropertyInfo XMLLoc = new PropertyInfo();
		XMLLoc.setName("XML");
		XMLLoc.setValue(XML);
		XMLLoc.setType(String.class);
		// Declared as String, so the XML travels as escaped text rather than Base64 binary.
		request.addProperty(XMLLoc);
		  
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope (SoapEnvelope.VER11);
		envelope.dotNet = true;

        new MarshalBase64().register(envelope); // serialization
		
		envelope.encodingStyle="http://schemas.xmlsoap.org/soap/encoding/";
		
		envelope.setOutputSoapObject(request);
		
		HttpTransportSE httpTransport = new HttpTransportSE(full_address);
		Object obj;
		try {
			httpTransport.call(SOAP_ACTIONISENDIMAGESTR, envelope);
			obj = envelope.getResponse();
			Log.i(LogTAG,obj.toString());
		} catch (Exception exception) {
			Log.e(LogTAG,""+ exception.getMessage());
			obj=exception.toString();
		}
		
		return obj.toString();
	}
	
	/*
	 * Orders are transfered at order level, and transfer would need to notify the message.
    Inputs:
     CurrentDriverNumber (number)
     PIN  (string)
     OrderNo (number)
     TransferDriverNumber (number)
    Outputs
     Success (boolean)
	 */
	public boolean OrderTransfer(String CurrentDriverNumber,String PIN,String OrderNo,String URL,String TransferDriverNumber){
		
		// The PIN is sent as a string while the three numbers keep their String values but are
		// declared Integer.
		String full_address = URL + SOAP_ADDRESSPART; 
		SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE,TRANSFEROPERATION_NAME);
		
		PropertyInfo CurNum= new PropertyInfo();
		CurNum.setName("CurrentDriverNumber");
		CurNum.setValue(CurrentDriverNumber);
		CurNum.setType(Integer.class);
		request.addProperty(CurNum);
		
		PropertyInfo PinNum= new PropertyInfo();
		PinNum.setName("PIN");
		PinNum.setValue(PIN);
		PinNum.setType(String.class);
		request.addProperty(PinNum);
		
		PropertyInfo OrderNmb= new PropertyInfo();
		OrderNmb.setName("OrderNo");
		OrderNmb.setValue(OrderNo);
		OrderNmb.setType(Integer.class);
		request.addProperty(OrderNmb);
		
		PropertyInfo TransNumber= new PropertyInfo();
		TransNumber.setName("TransferDriverNumber");
		TransNumber.setValue(TransferDriverNumber);
		TransNumber.setType(Integer.class);
		request.addProperty(TransNumber);
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope (SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		
		HttpTransportSE httpTransport = new HttpTransportSE(full_address);
		Object obj;
		// Stays false unless a reply arrives and parses as true, so false covers both a refusal
		// and any failure.
		boolean boolresp = false;
		
		try {
			httpTransport.call(SOAP_ACTIONTRANS, envelope);
			obj = envelope.getResponse();
			Log.i(LogTAG,obj.toString());
			// parseBoolean is case-insensitive and gives true only for the text true; for example
			// TRUE gives true, while 1, yes or an empty reply give false.
			boolresp = Boolean.parseBoolean(obj.toString());
		} catch (Exception exception) {
			Log.e(LogTAG,""+ exception.getMessage());
		}
		
		return boolresp;
	}
	
	
	/**
	 * Asks the service for the driver's next order after the given one and returns its number.
	 */
	public int NextOrderDriver(String CurrentDriverNumber,String OrderNo,String URL){
		String full_address= URL + SOAP_ADDRESSPART;
		SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE,NEXTOPERATION_NAME);
		
		PropertyInfo CurNum= new PropertyInfo();
		CurNum.setName("CurrentDriverNumber");
		CurNum.setValue(CurrentDriverNumber);
		CurNum.setType(Integer.class);
		request.addProperty(CurNum);
		
		
		PropertyInfo OrderNmb= new PropertyInfo();
		OrderNmb.setName("OrderNo");
		OrderNmb.setValue(OrderNo);
		OrderNmb.setType(Integer.class);
		request.addProperty(OrderNmb);
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope (SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		
		HttpTransportSE httpTransport = new HttpTransportSE(full_address);
		Object obj;
		// Returned unchanged on any failure, so 0 also stands for a failed call.
		int nxtOrder = 0;
		
		try {
			httpTransport.call(SOAP_ACTIONNEXT, envelope);
			obj = envelope.getResponse();
			Log.i(LogTAG,obj.toString());
			// A reply of 42 yields 42. A non-numeric reply throws NumberFormatException, which the
			// catch below absorbs, leaving 0.
			nxtOrder = Integer.parseInt(obj.toString());
		} catch (Exception exception) {
			Log.e(LogTAG,""+ exception.getMessage());
		}
		
		
		return nxtOrder;
	}
	
	/**
	 * Same compress-and-send flow as OrderImagesFromMobile, but under the orders operation and
	 * action. The result is the server's reply text, ERROR after a compression failure, or the
	 * exception text after a failed call.
	 */
	public String OrdersFromMobile(String DriverNumber, String DeviceIDv,String XML,String URL){
		
		//compress XML
		
		byte[] prepDeflate = XML.getBytes();

		byte[] XMLBytes;
		
		try {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    DeflaterOutputStream zos = new DeflaterOutputStream(bos);
	    zos.write(prepDeflate, 0, prepDeflate.length);
	    zos.close();
	    XMLBytes = bos.toByteArray();
		}
		catch(IOException e)
		{
			Log.e(LogTAG,""+ e.getMessage());
			return "ERROR";
		}
		


		String full_address = URL + SOAP_ADDRESSPART;
		SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE,SENDOPERATION_NAME);
		
		PropertyInfo DriverNumLoc= new PropertyInfo();
		DriverNumLoc.setName("DriverNumber");
		DriverNumLoc.setValue(DriverNumber);
		DriverNumLoc.setType(Integer.class);
		request.addProperty(DriverNumLoc);
		
		PropertyInfo DeviceIDLoc = new PropertyInfo();
		DeviceIDLoc.setName("DeviceID");
		DeviceIDLoc.setValue(DeviceIDv);
		DeviceIDLoc.setType(String.class);
		request.addProperty(DeviceIDLoc);
		
		PropertyInfo XMLLoc = new PropertyInfo();
		XMLLoc.setName("XML");
		XMLLoc.setValue(XMLBytes);
		XMLLoc.setType(byte[].class);
		request.addProperty(XMLLoc);
		  
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope (SoapEnvelope.VER11);
		envelope.dotNet = true;

        new MarshalBase64().register(envelope); // serialization
		
		envelope.encodingStyle="http://schemas.xmlsoap.org/soap/encoding/";
		
		envelope.setOutputSoapObject(request);
		
		HttpTransportSE httpTransport = new HttpTransportSE(full_address);
		Object obj;
		try {
			httpTransport.call(SOAP_ACTIONSEND, envelope);
			obj = envelope.getResponse();
			Log.i(LogTAG,obj.toString());
		} catch (Exception exception) {
			Log.e(LogTAG,""+ exception.getMessage());
			// Exception text replaces the reply, so the returned string is never empty after a
			// failure.
			obj="" + exception.toString();
		}
		
		return obj.toString();
	}
	
	/**
	 * Opens a plain HTTP connection, a GET by default, and reports true only for status 200. Any
	 * other status, such as 404 or 500, gives false, and so does any exception: a malformed
	 * address, an unreachable host or a timeout.
	 */
	public static boolean checkIfURLExists(String targetUrl) 
    {           
        HttpURLConnection httpUrlConn;

         try 
        {
             httpUrlConn = (HttpURLConnection) new URL(targetUrl)
                     .openConnection();

         // handle resource absent
         if (httpUrlConn.getResponseCode() == HttpURLConnection.HTTP_OK)
                     {
                      return true;
                     }
         else  //if address is valid but resource is not there
         {
          return false;
         }
           

                        
        } 
         catch ( Exception e) 
        { //if exception is caught then its invalid address
        	 Log.e(LogTAG,""+ e.getMessage());
             return false;
        }
     }
	
	/**
	 * Returns a two-element array: element 0 is the server's success flag text, element 1 is
	 * either the returned order XML or text starting with ERROR.
	 */
	public String[] OrdersFromMobileAndBack(String DriverNumber, String DeviceIDv,String XML,String URL,String PIN,boolean FullSync){
		
		// Both elements start empty. If compression fails, element 0 stays empty and only element
		// 1 is set.
		String[] Status= {"",""};
		
		Log.i(LogTAG,"Starting Send/Recieve Sync");
		
		//compress XML in a separate byte array
		byte[] prepDeflate = XML.getBytes();
		// Writes the whole outgoing XML to standard output before compression.
		System.out.println("OrdersFromMobileAndBack request xml:" + XML);
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    DeflaterOutputStream zos = new DeflaterOutputStream(bos);
		    zos.write(prepDeflate, 0, prepDeflate.length);
		    zos.close();
		    byte[] XMLBytes = bos.toByteArray();

		String full_address = URL + SOAP_ADDRESSPART;
		

		// Probes the service address with a separate HTTP request before building the SOAP call,
		// giving {false, ERROR: Unable to connect the server} without attempting the call when the
		// probe fails.
		if (checkIfURLExists(full_address)==false)
		{
			Status[0] = "false";
			Status[1] = "ERROR: Unable to connect the server";
		}
		else
		{
		SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE,SYNCOPERATION_NAME);
		PropertyInfo DriverNumLoc= new PropertyInfo();
		DriverNumLoc.setName("DriverNumber");
		DriverNumLoc.setValue(DriverNumber);
		DriverNumLoc.setType(Integer.class);
		request.addProperty(DriverNumLoc);
		
		PropertyInfo DeviceIDLoc = new PropertyInfo();
		DeviceIDLoc.setName("DeviceID");
		DeviceIDLoc.setValue(DeviceIDv);
		DeviceIDLoc.setType(String.class);
		request.addProperty(DeviceIDLoc);
		
		PropertyInfo XMLLoc = new PropertyInfo();
		XMLLoc.setName("XML");
		XMLLoc.setValue(XMLBytes);
		XMLLoc.setType(byte[].class);
		request.addProperty(XMLLoc);

		PropertyInfo PINLoc = new PropertyInfo();
		PINLoc.setName("PIN");
		PINLoc.setValue(PIN);
		// The PIN is declared Integer here, unlike OrderTransfer, which declares it String.
		PINLoc.setType(Integer.class);
		request.addProperty(PINLoc);
		
		PropertyInfo FullSyncLoc = new PropertyInfo();
		FullSyncLoc.setName("FullSync");
		FullSyncLoc.setValue(FullSync);
		FullSyncLoc.setType(Boolean.class);
		request.addProperty(FullSyncLoc);
		  
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope (SoapEnvelope.VER11);
		envelope.dotNet = true;

        new MarshalBase64().register(envelope); // serialization
		
		envelope.encodingStyle="http://schemas.xmlsoap.org/soap/encoding/";
		
		envelope.setOutputSoapObject(request);
		HttpTransportSE httpTransport  = new HttpTransportSE(full_address);
		// The reply must be a complex object whose first three properties, by position, are the
		// success flag, the Base64 order stream and a server message.
		SoapObject obj;
		String response="";
		String ServResp;
		try {
			httpTransport.call(SOAP_ACTIONSYNC, envelope);
			
			
			obj = (SoapObject)envelope.getResponse();
			// property 1 holds the Base64 encoded binary order stream
			response = obj.getPropertyAsString(0);
			// The XML parameter is reused to hold the incoming Base64 order stream; the outgoing
			// XML is no longer needed because its compressed copy was already sent.
			XML = obj.getPropertyAsString(1);
			ServResp= obj.getPropertyAsString(2);
			
            // An empty flag is replaced by text that cannot match true, so the check below routes
            // it to the error branch.
            if (response==null|response.length()<=0)
            {response = "ERROR Occured in Sync";}
            if (XML==null|XML.length()<=0)
            {XML = "ERROR Occured in Sync";}

			Log.i(LogTAG,response);
			Log.i(LogTAG,String.format("%s Bytes Received",XML.length()));
		   } 
		   catch (Exception exception) 
		{
		   Log.e(LogTAG,""+ exception.getMessage());
		   // Forcing false sends the failure into the error branch, where ServResp supplies the
		   // exception text.
		   response="false";
		   ServResp = exception.toString();
		};


				// The flag is copied whatever its value, so callers can inspect it even when
				// element 1 holds an error.
				Status[0] = response;

				// Only a flag equal to true, ignoring case, leads to decoding. For example, a flag
				// of false with message No orders gives {false, ERROR:No orders}.
				if (response.equalsIgnoreCase("true")==false | XML=="" )
				{
					Status[1]="ERROR:" + ServResp;
				}
				else
				{

					//RECEIVE DATA

					byte[] decoded = Base64.decode(XML, Base64.DEFAULT);
					// Base64-decodes the stream, then inflates it as zlib data, mirroring the
					// compression used on the way out.
					try{
						
						Log.i(LogTAG,"Decrypting Order Stream....");
						//decompress array

						ByteArrayOutputStream bs= new ByteArrayOutputStream();

						ByteArrayInputStream bis = new ByteArrayInputStream(decoded);
						InflaterInputStream zis = new InflaterInputStream(bis);
						int i;
						// Reads one inflated byte at a time until read() returns -1, the end of
						// the inflated data, copying each into the buffer.
						while((i = zis.read()) != -1) {
						    bs.write(i);
						}
						
						
						
						byte[] decompressed = bs.toByteArray();

						// Bytes become text in the platform default charset, matching the
						// getBytes() call used when sending.
						String xmlorders = new String(decompressed);
						Log.i(LogTAG, "Order Stream Decrypted");
						Status[1] = xmlorders;
						Log.i(LogTAG,"Send/Recieve Sync Completed");

					}catch(IOException e){
						Log.i(LogTAG,e.getMessage());
						Status[1]="ERROR:" + e.getMessage();
					}
				}
	}
		}catch (IOException e) {
			Log.e(LogTAG,""+ e.getMessage());
			Status[1]="ERROR:" + e.getMessage();
		}
		return Status;
	}
	
	
	
	/**
	 * Sends the confirmation data for a driver and returns the server's reply text, or the
	 * exception message when the call fails.
	 */
	public String OrderConfirmation(String DriverNumber,String csvData,String URL){
		
		String full_address = URL + SOAP_ADDRESSPART;
		SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE,CONFOPERATION_NAME);
		
		PropertyInfo DriverNumLoc= new PropertyInfo();
		DriverNumLoc.setName("DriverNumber");
		DriverNumLoc.setValue(DriverNumber);
		DriverNumLoc.setType(Integer.class);
		request.addProperty(DriverNumLoc);
		
		PropertyInfo csvDataLoc = new PropertyInfo();
		csvDataLoc.setName("csvOrders");
		csvDataLoc.setValue(csvData);
		// The CSV text keeps its String value although the property is declared Integer.
		csvDataLoc.setType(Integer.class);
		request.addProperty(csvDataLoc);
		  
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope (SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		
		HttpTransportSE httpTransport = new HttpTransportSE(full_address);
		Object obj;
		try {
			httpTransport.call(SOAP_ACTIONCONF, envelope);
			obj = envelope.getResponse();
			Log.i(LogTAG,obj.toString());
		} catch (Exception exception) {
			Log.e(LogTAG,""+ exception.getMessage());
			// Unlike the other senders this keeps only the message, so an exception with no
			// message yields the text null.
			obj="" + exception.getMessage();
		}
		
		return obj.toString();
	}
	
	/**
	 * Returns the decompressed order XML, or "ERROR" when the call failed, nothing came back or
	 * inflating failed.
	 */
	public String OrdersToMobile(String DriverNumber,String UserPIN, boolean FullSync,String URL){
		
		// Builds a request with driver number, PIN and full-sync flag. No compression is needed,
		// as nothing but these properties is sent.
		String full_address = URL + SOAP_ADDRESSPART;

		SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE,OPERATION_NAME);
		
		PropertyInfo DriverNumLoc= new PropertyInfo();
		DriverNumLoc.setName("DriverNumber");
		DriverNumLoc.setValue(DriverNumber);
		DriverNumLoc.setType(Integer.class);
		request.addProperty(DriverNumLoc);
		
		
		PropertyInfo PIN = new PropertyInfo();
		PIN.setName("PIN");
		PIN.setValue(UserPIN);
		PIN.setType(Integer.class);
		request.addProperty(PIN);
		
		PropertyInfo FullSyncNum = new PropertyInfo();
		FullSyncNum.setName("FullSync");
		FullSyncNum.setValue(FullSync);
		FullSyncNum.setType(Boolean.class);
		request.addProperty(FullSyncNum);
		
		
		Log.i(LogTAG,"Retrieving Order Data From Server");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope (SoapEnvelope.VER11);
		envelope.dotNet = true;
		
		envelope.setOutputSoapObject(request);
		
		HttpTransportSE httpTransport = new HttpTransportSE(full_address);
		Object obj;
		try {
			httpTransport.call(SOAP_ACTION, envelope);
			obj = envelope.getResponse();
			// Logs the length of the Base64 text, not of the decoded or inflated data.
			Log.i(LogTAG,String.format("%s Bytes Received",obj.toString().length()));
		} catch (Exception exception) {
			// A failed call is no order stream: the exception text is not decoded.
			return "ERROR";
		};
		String response =obj.toString();
		
		if (response !="")
		{
			//Base64 decode and then decompress ORDER STREAM
			
			byte[] decoded = Base64.decode(response, Base64.DEFAULT);
			try{
			
			ByteArrayOutputStream bs= new ByteArrayOutputStream();
			
			ByteArrayInputStream bis = new ByteArrayInputStream(decoded);
			InflaterInputStream zis = new InflaterInputStream(bis);
			Log.i(LogTAG,"Decrypting Order Stream....");
			int i;
			// Copies inflated bytes one by one until read() returns -1 at the end of the stream.
			while((i = zis.read()) != -1) {
			    bs.write(i);
			}
			byte[] decompressed = bs.toByteArray();
			
				// Decodes with the platform default charset, as OrdersFromMobileAndBack does.
				String xmlorders = new String(decompressed);
				Log.i(LogTAG, "Order Stream Decrypted.");
				Log.i(LogTAG,"Order Data Received From Server");
				return xmlorders;
			}catch(IOException e){
				Log.i(LogTAG,e.getMessage());
				return "ERROR";
			}
		}
		else
		{
			Log.e(LogTAG,"ERROR - Sync Failure");
			return "ERROR";
		}
	}

	/**
	 * Sends under the same operation and SOAP action as OrderImagesFromMobile, with compressed
	 * XML. It differs in its log messages and in logging failures at info level with a
	 * RESPONSEERROR prefix.
	 */
	public String OrderImagesfromMobile1(String DriverNumber, String DeviceIDv,String XML,String URL){
		
		//compress XML
		
		byte[] prepDeflate = XML.getBytes();

		byte[] XMLBytes;
		
		try {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    DeflaterOutputStream zos = new DeflaterOutputStream(bos);
	    zos.write(prepDeflate, 0, prepDeflate.length);
	    zos.close();
	    XMLBytes = bos.toByteArray();
	}
	catch(IOException e)
	{
		Log.e(LogTAG,""+ e.getMessage());
		return "ERROR";
	}
		
       try {
		byte[] utf8 = XML.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String full_address = URL + SOAP_ADDRESSPART;
		SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE,IMAGESENDOPERATION_NAME);

		
		PropertyInfo DriverNumLoc= new PropertyInfo();
		DriverNumLoc.setName("DriverNumber");
		DriverNumLoc.setValue(DriverNumber);
		DriverNumLoc.setType(Integer.class);
		request.addProperty(DriverNumLoc);
		
		PropertyInfo DeviceIDLoc = new PropertyInfo();
		DeviceIDLoc.setName("DeviceID");
		DeviceIDLoc.setValue(DeviceIDv);
		DeviceIDLoc.setType(String.class);
		request.addProperty(DeviceIDLoc);
		
		PropertyInfo XMLLoc = new PropertyInfo();
		XMLLoc.setName("XML");
		XMLLoc.setValue(XMLBytes);
		XMLLoc.setType(byte[].class);
		request.addProperty(XMLLoc);
		
		Log.i(LogTAG,"Retrieving Order Data From Server");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope (SoapEnvelope.VER11);
		envelope.dotNet = true;
        // Set before the marshaller is registered; both only need to be in place before the call
        // below.
        envelope.encodingStyle="http://schemas.xmlsoap.org/soap/encoding/";	

        new MarshalBase64().register(envelope); // serialization
		
		envelope.setOutputSoapObject(request);
	
		HttpTransportSE httpTransport = new HttpTransportSE(full_address);
		Object obj;
		try {
			httpTransport.call(SOAP_ACTIONISENDIMAGE, envelope);
			obj = envelope.getResponse();
			Log.i(LogTAG,"RESPONSE:" + obj.toString());
		} catch (Exception exception) {
			// The exception text becomes the return value, as in the other image sender.
			obj=exception.toString();
			Log.i(LogTAG,"RESPONSEERROR:" + obj.toString());
		}
		
		return obj.toString();
	}	
}
