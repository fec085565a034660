/*
 * Drives the account screens of I7C_mainV2 end to end under Robolectric, with StubServer answering
 * the app's requests. Each test starts the activity through AppRun, taps real views, and then
 * waits until a view, toast, alert message or preference shows the app's reaction, because replies
 * arrive asynchronously. The logged-in state is checked in two places that must agree: the data
 * provider's user and the pref_user_logged preferences. Two tests seed those preferences before
 * start to exercise the remembered login. The private helpers fill the login dialog, simulate
 * leaving a field, read the showing alert's message and find sliding-menu items by section id.
 */
package app.briratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.briratec.v2.services.I7C_RequestHandler;
import app.briratec.v2.views.MenuSDItemV2;
import stub.StubServer;

/** Account jobs: login, remembered login, forgotten password, logout, registration, configuration. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Test
	public void loginForgottenPasswordAndLogout() {
		// firstRun true leaves the first-start flag as it is, so the app opens on the login screen
		// with no remembered user.
		I7C_mainV2 a = AppRun.start(true);
		AppRun.waitFor("login screen", () -> AppRun.shown(a.findViewById(R.id.lv_btnLogin)));
		a.findViewById(R.id.lv_btnLogin).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		// The empty-password toast is asserted without waiting, so this check happens before any
		// request is sent.
		login(login, "juan@mail.example", "");
		assertEquals("Escribe tu correo y tu contraseña.", ShadowToast.getTextOfLatestToast());
		// A wrong password is rejected only once the server answers, which is why this case waits
		// for the alert while the previous one did not.
		login(login, "juan@mail.example", "otra");
		AppRun.waitFor("wrong password message", () -> message().equals("Usuario o contraseña incorrectos."));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		login(login, "juan@mail.example", "secreto1");
		AppRun.waitFor("welcome", () -> AppRun.shown(a.findViewById(R.id.lv_welcome_name)));
		assertEquals("juan@mail.example", ((TextView) a.findViewById(R.id.lv_welcome_name)).getText().toString());
		assertFalse(login.isShowing());
		// Only the MD5 of the password is remembered, and it must equal I7C_RequestHandler.md5 of
		// what was typed.
		assertEquals(I7C_RequestHandler.md5("secreto1"), prefs().getString("user_passwd", ""));

		// contraseña olvidada, desde el dialogo de "cambiar usuario"
		a.findViewById(R.id.lv_btnChangeUser).performClick();
		// The forgotten-password link is reached through the "change user" dialog, because the
		// login dialog closed when the login succeeded.
		ShadowDialog.getLatestDialog().findViewById(R.id.lv_ld_btnForgetPass).performClick();
		AlertDialog forget = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) forget.findViewById(R.id.lv_lfp_email)).setText("juan@mail.example");
		forget.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.waitFor("reset message", () -> message().startsWith("Te enviamos un correo"));
		// Reading index 0 relies on no earlier reset request having reached this server instance.
		assertEquals("juan@mail.example", AppRun.server().passwordResets.get(0));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		a.findViewById(R.id.lv_btnCloseSession).performClick();
		// Logout asks for confirmation first, and only the positive button ends the session.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.waitFor("logged out", () -> AppRun.shown(a.findViewById(R.id.lv_btnLogin)));
		assertNull(a.getDataProvider().getUser());
		// With a default of true, this fails if the key is removed instead of written false, so
		// logout must store user_logged explicitly.
		assertFalse(prefs().getBoolean("user_logged", true));
	}

	@Test
	public void rememberedLoginConfigurationAndLogout() {
		// Seeded before start so the app finds a remembered user at launch, with the password in
		// the same hashed form the login writes.
		prefs().edit().putBoolean("user_logged", true).putString("user_username", "maria@mail.example")
				.putString("user_passwd", I7C_RequestHandler.md5("clave2")).commit();
		I7C_mainV2 a = AppRun.start(false);
		AppRun.waitFor("remembered user", () -> a.getDataProvider().getUser() != null);
		// The name comes from the server's record for the account, since the preferences hold only
		// the mail and the hash.
		assertEquals("María", a.getDataProvider().getUser().getName());

		// Section 5 is matched against each menu item's section id, not against its position in
		// the menu.
		menu(a, 5);
		AppRun.waitFor("configuration", () -> AppRun.shown(a.findViewById(R.id.cnfv_info7_name)));
		CheckBox account = a.findViewById(R.id.cnfv_info7_account);
		assertEquals("Usuario: maria@mail.example", ((TextView) a.findViewById(R.id.cnfv_info7_name)).getText().toString());
		assertTrue(account.isChecked());
		assertEquals("No conectado", ((TextView) a.findViewById(R.id.cnfv_facebook_name)).getText().toString());
		assertEquals("No conectado", ((TextView) a.findViewById(R.id.cnfv_twitter_name)).getText().toString());

		// Unchecking the box logs out with no confirmation dialog, unlike the close-session
		// button.
		account.performClick();
		AppRun.waitFor("logged out", () -> !prefs().getBoolean("user_logged", true));
		assertNull(a.getDataProvider().getUser());
		assertEquals("No conectado", ((TextView) a.findViewById(R.id.cnfv_info7_name)).getText().toString());

		// la casilla vuelve a abrir el inicio de sesion, y "Inicio" regresa a Configuracion
		account.performClick();
		// The newest dialog must have usernameET, because a different dialog could be the latest
		// one and only the login dialog has that field.
		AppRun.waitFor("login dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.usernameET) != null);
		ShadowDialog.getLatestDialog().dismiss();
		// Home on the login screen returns to the section the login was opened from, here
		// Configuration.
		a.findViewById(R.id.lv_btnHome).performClick();
		AppRun.waitFor("configuration again", () -> AppRun.shown(a.findViewById(R.id.cnfv_info7_name)));
	}

	@Test
	public void rememberedLoginWithStalePassword() {
		prefs().edit().putBoolean("user_logged", true).putString("user_username", "juan@mail.example")
				.putString("user_passwd", I7C_RequestHandler.md5("vieja")).commit();
		I7C_mainV2 a = AppRun.start(false);
		// The remembered login reports the rejection as a toast, while the interactive login uses
		// an alert.
		AppRun.waitFor("server's message", () -> "Usuario o contraseña incorrectos.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(a.getDataProvider().getUser());
		// LOADING_USER must also be cleared after a failed attempt, not only after a successful
		// one.
		assertFalse(a.getDataProvider().LOADING_USER);
	}

	@Test
	public void registrationThenLogin() {
		StubServer s = AppRun.server();
		I7C_mainV2 a = AppRun.start(true);
		AppRun.waitFor("login screen", () -> AppRun.shown(a.findViewById(R.id.lv_btnRegister)));
		a.findViewById(R.id.lv_btnRegister).performClick();
		// The captcha is fetched after the form shows, so it counts as ready only once its image
		// is set.
		AppRun.waitFor("captcha", () -> AppRun.shown(a.findViewById(R.id.rv_captcha))
				&& ((ImageView) a.findViewById(R.id.rv_captcha)).getDrawable() != null);

		// correo ya registrado: mensaje al salir del campo
		EditText mail = a.findViewById(R.id.rv_username);
		// The registered-mail check runs when the field loses focus, and its toast appears only
		// after the server answers.
		leave(mail, "maria@mail.example");
		AppRun.waitFor("already registered", () -> String.valueOf(ShadowToast.getTextOfLatestToast())
				.equals("El correo ya está registrado a nombre de maria@mail.example. Usa otro correo o inicia sesión."));
		leave(mail, "ana@mail.example");
		leave(a.findViewById(R.id.rv_passwd), "nueva1");
		leave(a.findViewById(R.id.rv_confPasswd), "nueva1");
		leave(a.findViewById(R.id.rv_nombre), "Ana");
		leave(a.findViewById(R.id.rv_apellido), "Gómez");

		a.findViewById(R.id.fechaNacimientoContainer).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, so 4 is May and the field shows 1990-05-07.
		picker.updateDate(1990, 4, 7);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle();
		assertEquals("1990-05-07", ((TextView) a.findViewById(R.id.rv_fechaNacimiento)).getText().toString());

		// Tapping the privacy text opens a notice with a web view, and its continue button closes
		// it; the checkbox still has to be ticked separately.
		a.findViewById(R.id.rv_acuerdoPrivacidadTV).performClick();
		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		assertNotNull(notice.findViewById(R.id.dwv_WV));
		notice.findViewById(R.id.dwv_btnContinue).performClick();
		assertFalse(notice.isShowing());
		a.findViewById(R.id.rv_acuerdoPrivacidadCB).performClick();

		// otra imagen: el texto a escribir es el de la captcha nueva
		java.util.Set<String> before = new java.util.HashSet<>(s.captchas.keySet());
		a.findViewById(R.id.rv_btnGenerateCaptcha).performClick();
		AppRun.waitFor("new captcha", () -> AppRun.shown(a.findViewById(R.id.rv_captcha)));
		String id = s.captchas.keySet().stream().filter(k -> !before.contains(k)).findFirst().get();
		// The answer is read from the server's captcha map, so the typed text matches the image
		// now shown.
		leave(a.findViewById(R.id.rv_captchaText), s.captchas.get(id));
		// la contraseña cambia solo en mayúsculas, sin salir de los campos: se registra la nueva
		((EditText) a.findViewById(R.id.rv_passwd)).setText("Nueva1");
		((EditText) a.findViewById(R.id.rv_confPasswd)).setText("Nueva1");
		a.findViewById(R.id.rv_btnRegister).performClick();
		// The register button asks for confirmation, and the request goes out only after the
		// positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.waitFor("registered", () -> message().startsWith("Registro exitoso"));
		assertEquals("Gómez", s.users.get("ana@mail.example").apellido);
		assertEquals(I7C_RequestHandler.md5("Nueva1"), s.users.get("ana@mail.example").password);
		AppRun.waitFor("login screen", () -> AppRun.shown(a.findViewById(R.id.lv_btnLogin)));
	}

	@Test
	public void registrationFormChecks() {
		I7C_mainV2 a = AppRun.start(true);
		AppRun.waitFor("login screen", () -> AppRun.shown(a.findViewById(R.id.lv_btnRegister)));
		a.findViewById(R.id.lv_btnRegister).performClick();
		AppRun.waitFor("register form", () -> AppRun.shown(a.findViewById(R.id.rv_btnRegister)));
		// Taken first so the final assertion shows that none of the failed checks below sent a
		// registration.
		int users = AppRun.server().users.size();
		View register = a.findViewById(R.id.rv_btnRegister);

		// Each click reports only the first unmet requirement, in this order: mail, password,
		// matching passwords, birth date.
		register.performClick();
		assertEquals("Escribe un correo válido que no esté registrado.", ShadowToast.getTextOfLatestToast());
		leave(a.findViewById(R.id.rv_username), "luis@mail.example");
		// The mail is checked with the server after leaving the field, so the click repeats until
		// the toast moves on from the mail message to the password one.
		AppRun.waitFor("mail checked", () -> { register.performClick(); return "Escribe una contraseña.".equals(ShadowToast.getTextOfLatestToast()); });
		leave(a.findViewById(R.id.rv_passwd), "uno1");
		leave(a.findViewById(R.id.rv_confPasswd), "dos2");
		// A mismatch is already reported on leaving the confirmation field, and again on the next
		// click.
		assertEquals("Las contraseñas no coinciden.", ShadowToast.getTextOfLatestToast());
		register.performClick();
		assertEquals("Las contraseñas no coinciden.", ShadowToast.getTextOfLatestToast());
		leave(a.findViewById(R.id.rv_confPasswd), "uno1");
		leave(a.findViewById(R.id.rv_nombre), "Luis");
		leave(a.findViewById(R.id.rv_apellido), "Ruiz");
		register.performClick();
		assertEquals("Elige tu fecha de nacimiento.", ShadowToast.getTextOfLatestToast());

		// menor de 10 años: la fecha no se acepta
		a.findViewById(R.id.fechaNacimientoContainer).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Accepts the date the picker opens with, which the app rejects as under ten years,
		// leaving the field empty.
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle();
		assertEquals("Debes tener al menos 10 años.", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((TextView) a.findViewById(R.id.rv_fechaNacimiento)).getText().toString());
		assertEquals(users, AppRun.server().users.size());
	}

	/**
	 * Fills both fields of the given dialog and taps Access, without waiting for the result.
	 */
	private static void login(Dialog d, String user, String password) {
		((EditText) d.findViewById(R.id.usernameET)).setText(user);
		((EditText) d.findViewById(R.id.passwordET)).setText(password);
		d.findViewById(R.id.lv_ld_btnAccess).performClick();
	}

	/** Types into the field and moves the focus away, as the user does when going to the next field. */
	private static void leave(EditText field, String text) {
		field.requestFocus();
		field.setText(text);
		// The listener is called directly with hasFocus false. A field with no listener returns
		// null here and throws, so leave only fits fields that handle losing focus.
		field.getOnFocusChangeListener().onFocusChange(field, false);
	}

	private static String message() {
		// An absent or dismissed alert yields "", so wait conditions can call equals and
		// startsWith without null checks.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? "" : String.valueOf(org.robolectric.Shadows.shadowOf(d).getMessage());
	}

	private static SharedPreferences prefs() {
		// The account assertions read user_logged, user_username and user_passwd from this file.
		return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("pref_user_logged", Context.MODE_PRIVATE);
	}

	/** Taps the menu item of the section, as the user does in the sliding menu. */
	private static void menu(I7C_mainV2 a, int section) {
		// Fails if no item has that section or if its row has no click listener, since
		// performClick then returns false.
		assertTrue(click(a.getWindow().getDecorView(), section));
	}

	private static boolean click(View v, int section) {
		// The search is depth-first, and a matching item is clicked through its first child, the
		// tappable row.
		if (v instanceof MenuSDItemV2 && ((MenuSDItemV2) v).getSection().getIdSectionMenu() == section) {
			return ((ViewGroup) v).getChildAt(0).performClick();
		}
		// Views that are not ViewGroups fail the instanceof test and end the loop at once, so
		// leaves return false.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (click(((ViewGroup) v).getChildAt(i), section)) {
				return true;
			}
		}
		return false;
	}
}
