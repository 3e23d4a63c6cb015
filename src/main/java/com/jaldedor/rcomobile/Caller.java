/*
 * Runs one login call on its own thread with the preset driver, pin and address, and leaves the
 * reply or the exception text in rcoMobile.rslt.
 */
package com.jaldedor.rcomobile;

public class Caller extends Thread {

    public rcoWSLogin ws;
    public String driver, pin;
    public String address;


    @Override
    public void run() {

        try{

            ws = new rcoWSLogin();
            String resp = ws.Call(driver, pin, address);

            rcoMobile.rslt = resp;

        } catch (Exception ex) {

            rcoMobile.rslt = ex.toString();

        }


    }

}
