package com.calvodex.ads.fw.common.credentials;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.credentials.handler.types.BasicCredentialHandler;
import com.calvodex.ads.fw.common.credentials.types.BasicCredentials;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.File;

import org.junit.jupiter.api.Test;

class CredentialHandlerTest {

    @Test
    void unauthorizedResponseOnlyChangesTheStatus() throws Exception {
        // server.home is resolved against the working directory, so the test has to run from the
        // project root where the product folder sits.
        System.setProperty("server.home", new File("product").getAbsolutePath());
        ObjectFactory.getInstance();
        DataObject dataObject = new WritableDataObject();
        // The type row goes in with the credential, so the credential's AUTH_TYPE_ID 8801 has a
        // type row to point to.
        Row type = new Row("ADSAuthCredentialTypes");
        type.set("AUTH_TYPE_ID", 8801L);
        type.set("AUTH_TYPE_NAME", "BASIC");
        type.set("HANDLER_CLASS", BasicCredentialHandler.class.getName());
        type.set("CONFIG_TABLE_NAME", "ADSBasicAuthCredentials");
        dataObject.addRow(type);
        Row credential = new Row("ADSAuthCredentials");
        credential.set("AUTH_CREDENTIAL_ID", 8802L);
        credential.set("AUTH_TYPE_ID", 8801L);
        credential.set("AUTH_CREDENTIAL_NAME", "Mail relay");
        credential.set("LINK_NAME", "Mail_relay");
        credential.set("AUTH_CREDENTIAL_STATUS", 1L);
        // Rotatable and visible are given values the asserts below check again, so the test fails
        // if the status update rewrites the whole row.
        credential.set("IS_CREDENTIAL_ROTATABLE", true);
        credential.set("IS_VISIBLE", false);
        dataObject.addRow(credential);
        DataAccess.add(dataObject);

        BasicCredentials basic = new BasicCredentials();
        basic.setAuthCredentialId(8802L);
        // The status starts at 1, and a 401 response is expected to take it to 0.
        basic.setCredentialStatus(1L);
        CredentialHandler.updateCredentialStatusFromResponse(basic, 401);

        // The row is read back from the table, not from the BasicCredentials object, so the check
        // covers what was stored.
        Row stored = DataAccess.get("ADSAuthCredentials", new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), 8802L, QueryConstants.EQUAL)).getFirstRow("ADSAuthCredentials");
        assertEquals(0L, ((Number) stored.get("AUTH_CREDENTIAL_STATUS")).longValue());
        assertEquals("Mail relay", stored.get("AUTH_CREDENTIAL_NAME"));
        assertEquals("Mail_relay", stored.get("LINK_NAME"));
        assertEquals(true, stored.get("IS_CREDENTIAL_ROTATABLE"));
        assertEquals(false, stored.get("IS_VISIBLE"));
    }
}
