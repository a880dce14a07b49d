package com.calvodex.ads.fw.authentication.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ADSGoogleAuthenticatorTest {

	@Test
	void enrolmentQRCodeReadsBackAsTheOtpauthUriOfTheSecret(@TempDir Path home) throws Exception {
		// Product details are read from server.home, so the temporary home needs the two shipped
		// config files.
		Files.createDirectories(home.resolve("conf"));
		for (String conf : new String[]{"product.conf", "services.xml"}) {
			Files.copy(new File("product/conf", conf).toPath(), home.resolve("conf").resolve(conf));
		}
		// The saved value may be null. In that case the finally block clears the property instead
		// of setting it.
		String serverHome = System.getProperty("server.home");
		System.setProperty("server.home", home.toString());
		try {
			// Passing true reloads the product details from the new home. The finally block
			// reloads them again after the home is restored.
			CommonUtil.getProductDetails(true);
			DataObject login = new WritableDataObject();
			// This row ties login 9001 to jdoe in sales.example. The proxy session below returns
			// that login id.
			Row row = new Row("AaaLogin");
			row.set("LOGIN_ID", 9001L);
			row.set("USER_ID", 9002L);
			row.set("NAME", "jdoe");
			row.set("DOMAINNAME", "sales.example");
			login.addRow(row);
			DataAccess.add(login);

			// The session answers only getAttribute("SESSION_LOGIN_ID"). Every other call returns
			// null.
			HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpSession.class},
					(proxy, method, args) -> "getAttribute".equals(method.getName()) && "SESSION_LOGIN_ID".equals(args[0]) ? Long.valueOf(9001L) : null);
			HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpServletRequest.class},
					(proxy, method, args) -> "getSession".equals(method.getName()) ? session : null);

			JSONObject key = ADSGoogleAuthenticator.getKey(request);

			// The file name is domain_name_secret.jpg. The secret is 16 base32 characters (A–Z,
			// 2–7), which is 80 bits.
			assertTrue(key.getString("path").matches("images/QR/sales\\.example_jdoe_[A-Z2-7]{16}\\.jpg"), key.getString("path"));
			File image = home.resolve("webapps/adsm").resolve(key.getString("path")).toFile();
			String scanned = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(ImageIO.read(image))))).getText();
			// The label is ADSM:jdoe, the login name without its domain.
			assertEquals("otpauth://totp/ADSM:jdoe?secret=" + key.getString("AUTH_SECRET_KEY"), scanned);
		} finally {
			if (serverHome == null) {
				System.clearProperty("server.home");
			} else {
				System.setProperty("server.home", serverHome);
			}
			CommonUtil.getProductDetails(true);
		}
	}

	@Test
	void codeIsAcceptedWithinTheAllowedStepsOfItsTimeOnly() throws Exception {
		// RFC 6238 SHA-1 vector: key "12345678901234567890", T = 59 s, code 94287082 (last six digits)
		String secret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
		// With a window of 0, only the code's own 30 s step counts. 59 s falls in step 1.
		assertTrue(ADSGoogleAuthenticator.verifyCode(secret, 287082L, 59000L, 0));
		// 59 s + 150 s = 209 s, which is step 6. That is 5 steps past step 1, and still within a
		// window of 5.
		assertTrue(ADSGoogleAuthenticator.verifyCode(secret, 287082L, 59000L + 5 * 30000L, 5));
		// One more step, to step 7, is 6 steps off, so the code is refused.
		assertFalse(ADSGoogleAuthenticator.verifyCode(secret, 287082L, 59000L + 6 * 30000L, 5));
		// A code that is one digit off is refused even with a wide window.
		assertFalse(ADSGoogleAuthenticator.verifyCode(secret, 287083L, 59000L, 5));
	}
}
