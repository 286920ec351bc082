/*
 * Manual driver: sends one SOAP request to the test gateway and prints one reply field.
 */
package cyletix.utils;

import javax.xml.soap.SOAPBody;

import org.w3c.dom.NodeList;

import cyletix.src.GateType;

public class testGetUpo {
    public static void main(String[] args) throws Exception {
        SOAPBody soapBody = WsdlUtil.sendSoap("bb5710f25bf1df158975790afb3af51f", 1, GateType.TEST.getUrl());
        // item(1) is the second child node of the body's first element.
        NodeList nodeList = soapBody.getFirstChild().getChildNodes();
        System.out.println(nodeList.item(1).getTextContent());
    }
}
