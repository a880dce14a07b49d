package com.calvodex.o365.server.management.task.operation.suboperation.cmdlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;

/**
 * A cmdlet built from a template for a value that holds percent signs.
 */
class CmdletImplTest {

	@Test
	void aPasswordWithTwoPercentSignsIsSentUnchanged() throws Exception {
		Parameter password = new Parameter();
		password.setName("PASSWORD");
		password.setCmdletParamName("Password");
		password.setDataType(ColumnDataType.PASSWORD);
		password.setCloseWithQuotes(true);
		ExchangeCmdletImpl cmdlet = new ExchangeCmdletImpl(1L, "Set-Mailbox %params%", null, false);
		cmdlet.setSubOperationType(SubOperationImpl.Type.MODIFY.getType());
		cmdlet.setParameterList(Collections.singletonList(password));

		// The value is put into a template, so percent signs inside it must not be read as
		// placeholders like %params%.
		String built = cmdlet.constructCmdlet(new JSONObject().put("PASSWORD", "Ab%12%cd"), new JSONObject());

		// Two spaces after Set-Mailbox: the template's own space plus the leading space of the
		// parameter. The name comes out lower-cased, and the value is in double quotes because
		// closeWithQuotes is set.
		assertEquals("Set-Mailbox  -password \"Ab%12%cd\" ", built);
	}
}
