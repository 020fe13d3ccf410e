/*
 * Checks what the quota thermometer reports to assistive technology as the pointer moves over it,
 * and how a style file installed on the display recolours the warning mercury and the hover skin.
 * A theme is put in place by writing a properties file and storing a StyleService under its class
 * name as display data, and removeTheme clears that key after every test. Mouse events go straight
 * to the widget through notifyListeners, with y fixed and only x varying, so no real pointer is
 * involved.
 */
package com.ibm.notes.mail.quota.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.notes.mail.quota.widget.Thermometer;
import com.ibm.notes.mail.quota.widget.ThermometerHoverSkin;
import com.ibm.rcp.swt.swidgets.StyleService;
import com.ibm.workplace.ui.widgets.skins.DefaultStyledElement;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import quota.testing.WorkbenchRunner;

/** What a screen reader is told of the quota widget, and the host theme's colours and fonts on it. */
@RunWith(WorkbenchRunner.class)
public class AccessibilityAndStylesTest {

	@After
	public void removeTheme() {
		// The display outlives each test, so any theme left under this key would still be in the
		// display data when the next test opens a view and reads colours.
		Display.getCurrent().setData(StyleService.class.getName(), null);
	}

	static void theme(String styles) throws Exception {
		Path file = Files.createTempFile("styles", ".properties");
		Files.writeString(file, styles);
		Display display = Display.getCurrent();
		// The key is the same class-name string that removeTheme clears, so setting and removing
		// always pair up.
		display.setData(StyleService.class.getName(), new StyleService(display, file.toString()));
	}

	static void mouse(Thermometer thermometer, int type, int x) {
		Event event = new Event();
		event.x = x;
		// y stays at 5, inside the widget's height, so only x decides which part of the control
		// the event lands on.
		event.y = 5;
		thermometer.notifyListeners(type, event);
	}

	@Test
	public void thermometerTextIsReadWhileThePointerIsInside() throws Exception {
		Thermometer thermometer = HoverTest.open(HoverTest.QUOTA, 100);
		// Before any MouseEnter the name and text are both expected to be null, because they are
		// given only while the pointer is inside.
		assertNull(thermometer.getAccessibleText(true));
		assertNull(thermometer.getAccessibleName());
		mouse(thermometer, SWT.MouseEnter, 5);
		assertEquals("Show the mail quota", thermometer.getAccessibleName());
		// 100 MB used of a 100 MB quota is at the limit, so the text carries the Exceeded line;
		// startsWith leaves room for the advice that follows it.
		assertTrue(thermometer.getAccessibleText(true).startsWith("Mail Quota\n100 MB of 100 MB\nExceeded\nMail server: Mail01\n"));
		assertEquals(ACC.ROLE_LABEL, thermometer.getAccessibleRole());
	}

	@Test
	public void buttonIsAPushButtonOverItsImageWithNoText() throws Exception {
		Thermometer thermometer = QuotaDialogTest.button("quotaSize=1000\nwarningThreshold=200\n");
		QuotaDialogTest.release(thermometer, 0);
		mouse(thermometer, SWT.MouseEnter, 0);
		mouse(thermometer, SWT.MouseMove, 0);
		assertEquals(ACC.ROLE_LABEL, thermometer.getAccessibleRole());
		assertNull(thermometer.getAccessibleName());
		// Three pixels in from the right edge lands over the image, where the role turns to push
		// button and the name appears; at x = 0 it stayed a label with no name.
		mouse(thermometer, SWT.MouseMove, thermometer.getSize().x - 3);
		assertEquals(ACC.ROLE_PUSHBUTTON, thermometer.getAccessibleRole());
		assertEquals("Show the mail quota", thermometer.getAccessibleName());
		assertNull(thermometer.getAccessibleText(true));
	}

	@Test
	public void themeColoursTheWarningMercuryAndTheRestKeepsItsColours() throws Exception {
		// Only the warning band's keys are set, so the exceeded mercury opened below must keep its
		// default red.
		theme("mercurywarning.COLOR_PROPERTY=#2040e0\nmercurywarning.BACKGROUND_COLOR_PROPERTY=#102080\n");
		// 85 MB lies between the 80 MB threshold and the 100 MB quota, so the warning colour
		// applies.
		Thermometer warning = HoverTest.open(HoverTest.QUOTA, 85);
		MailViews.assertMercury(new RGB(0x20, 0x40, 0xe0), warning);
		Color themed = warning.getForegroundWarningColor();
		MailViews.assertMercury(MailServerTest.RED, HoverTest.open(HoverTest.QUOTA, 100));
		// Opening the second view hid the first and disposed its thermometer, yet the themed
		// colour it used must stay undisposed.
		assertTrue(warning.isDisposed());
		assertFalse(themed.isDisposed());
	}

	@Test
	public void popupSkinTakesOnlyChildrenOfQuota() throws Exception {
		theme("usedmb.COLOR_PROPERTY=#123456\nusedmb.FONT_PROPERTY=Sans-12-bold\nquota.COLOR_PROPERTY=#654321\n");
		ThermometerHoverSkin skin = HoverTest.open(HoverTest.QUOTA, 60).getQuotaContrib().getThermometerHoverSkin();
		Color usedmb = skin.get_color_usedmb();
		assertEquals(new RGB(0x12, 0x34, 0x56), usedmb.getRGB());
		// The font string Sans-12-bold is what gives the height of 12 read back here.
		assertEquals(12, skin.get_font_usedmb().getFontData()[0].getHeight());

		// An element named usedmb that is not a child of quota is applied next; the getter must
		// still return the same Color, so styles outside quota's children are ignored.
		Map<String, Object> other = Map.of("COLOR_PROPERTY", new Color(0, 0, 0));
		skin.setStyles(new DefaultStyledElement("usedmb", null, null, "normal", null, skin, skin), other);
		assertSame(usedmb, skin.get_color_usedmb());
	}
}
