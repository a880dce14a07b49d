/*
 * Checks that parsing a Get_Workers SOAP response gives each worker its own password. A SAAJ
 * message is built from an envelope holding two Worker elements, with ids 1 and 2, and is passed
 * to parseGetWorkersResponse. Afterwards parsedUsersList must hold two maps whose "password"
 * values differ.
 */
package com.adventnet.sym.adsm.common.webclient.integration;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;

import org.junit.jupiter.api.Test;

/** Workers read from a Get_Workers response. */
class WorkdayInputDataSourceTest {

	/**
	 * Wraps one id in the Worker, Worker_Data and Worker_ID elements of the w namespace that the
	 * envelope declares.
	 */
	private static String worker(String id) {
		return "<w:Worker><w:Worker_Data><w:Worker_ID>" + id + "</w:Worker_ID></w:Worker_Data></w:Worker>";
	}

	/** Two workers do not get the same password. */
	@Test
	void workersGetDifferentPasswords() throws Exception {
		String xml = "<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:w=\"urn:com.workday/bsvc\"><env:Body>"
				+ "<w:Get_Workers_Response><w:Response_Data>" + worker("1") + worker("2") + "</w:Response_Data></w:Get_Workers_Response></env:Body></env:Envelope>";
		SOAPMessage response = MessageFactory.newInstance().createMessage(null, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		WorkdayInputDataSource source = new WorkdayInputDataSource();
		// The source is built directly, so the list and the counter the parser fills are set here
		// first.
		source.parsedUsersList = new ArrayList<>();
		source.totalWorkersReceived = 0;
		source.parseGetWorkersResponse(response);
		assertEquals(2, source.parsedUsersList.size());
		assertNotEquals(source.parsedUsersList.get(0).get("password"), source.parsedUsersList.get(1).get("password"));
	}
}
