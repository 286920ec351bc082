/*
 * Manual driver that sends toSendSig.xml with argument 0 to the test gateway and prints the reply
 * body.
 */
package cyletix.utils;

import javax.xml.soap.SOAPBody;

import cyletix.src.GateType;

public class testSend {
    public static void main(String[] args) throws Exception {
        SOAPBody soapBody = WsdlUtil.sendSoap("toSendSig.xml", 0, GateType.TEST.getUrl());
        System.out.println(soapBody);
    }
}
