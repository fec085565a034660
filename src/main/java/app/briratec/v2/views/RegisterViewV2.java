/*
 * Builds the sign-up form as a custom layout and runs the whole registration flow. Each text input
 * copies its value into the shared register_data map when it loses focus, and validarDatos
 * re-reads the widgets before submitting, so edits made without a focus change still count. Three
 * request listeners connect the screen to I7C_RequestHandler: one checks whether the email is
 * already registered and sets correo_valido, one fetches a captcha id and image, and one reports
 * the registration outcome. cleanView must run before any submission, because it creates
 * register_data with its default keys and requests the first captcha; the constructor calls it
 * last.
 */
package app.briratec.v2.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.briratec.I7C_mainV2;
import app.briratec.R;
import app.briratec.datamodels.ResultCaptchaRequest;
import app.briratec.datamodels.ResultRegisterRequest;
import app.briratec.utils.AppUtils;
import app.briratec.v2.interfaces.MainClassMethods;
import app.briratec.v2.services.I7C_RequestHandler;
import app.briratec.v2.utils.ProjectUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Must be created with an I7C_mainV2 activity as its Context, because getMainClass casts the
 * context and both the styling and the navigation calls depend on it.
 */
public class RegisterViewV2 extends RelativeLayout implements MainClassMethods {

	/**
	 * Set only by the email-check listener, or reset to false by the focus listener, validarDatos
	 * and cleanView; validarDatos refuses to submit while it is false.
	 */
	private boolean correo_valido = false;
	/**
	 * Request parameters sent on registration. cleanView replaces the whole map, and it stays null
	 * until the constructor reaches that call, which is why the focus listeners test for null.
	 */
	private HashMap<String, String> register_data;
	/**
	 * The inner product, 31,536,000 seconds, fits in an int, and the 1000l literal moves the rest
	 * of the multiplication to long: 31,536,000 × 1000 × 10 = 315,360,000,000 ms, which is 3650
	 * days with no leap days counted. Without the l suffix the product would overflow int.
	 */
	private static long TEN_YEARS_OLD = 10 * ((365 * 24 * 60 * 60) * 1000l); // 10 years in millis
	

	
	//Listener REGISTRAR USUARIO
	private I7C_RequestHandler.OnRequestCompleteListener registroUsuarioORCL = new I7C_RequestHandler.OnRequestCompleteListener() {
		// Shows the handler's error code in a long toast; requestSucceeded also reaches it with 0
		// when the response carries an empty message.
		public void requestFailed(int resultCodeError) {
			Toast.makeText(getContext(), getResources().getString(R.string.codigo_error_request_failed, resultCodeError), Toast.LENGTH_LONG).show();
		}
		
		// The status and message come from the resultAsyncHandler built in onRegister. A non-empty
		// message is shown in a dialog whatever the status, and an empty one falls back to the
		// error toast. Only status 200 leaves this screen for the login view, so any other status
		// keeps the filled form for another try.
		public void requestSucceeded(I7C_RequestHandler.ResponseRequestHandler result, int resultCode, HashMap<String, String> params, WeakReference<View> weakViewContainer) {
			ResultRegisterRequest rrr = (ResultRegisterRequest)result.getResult();
			int estatus = rrr.getEstatus();
			String message = rrr.getMessage();
			if(!message.equalsIgnoreCase("")) {
				AlertDialog.Builder abResponse = new AlertDialog.Builder(getContext());
				abResponse.setTitle(R.string.lv_bad_response_title);
                abResponse.setMessage(message);
                abResponse.setNeutralButton(R.string.answerOk, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                abResponse.show();

			} else {
				requestFailed(0);
			}

			// Example: estatus 400 with message "x" shows the dialog and stays here, while estatus
			// 200 with no message key gets the success string from the handler, shows it, and then
			// navigates.
			if(estatus == 200) {
				getMainClass().showLoginViewFragment(false);
			}
		}
	};
	
	
	//Listener VALIDA CORREO
	private I7C_RequestHandler.OnRequestCompleteListener validaCorreoORCL = new I7C_RequestHandler.OnRequestCompleteListener() {
		// A failed check leaves the address marked unusable, so validarDatos blocks submission
		// until a later check succeeds.
		public void requestFailed(int resultCodeError) {
			setCorreoValido(false);
			
			Toast.makeText(getContext(), getResources().getString(R.string.codigo_error_request_failed, resultCodeError), Toast.LENGTH_LONG).show();
		}
		
		public void requestSucceeded(I7C_RequestHandler.ResponseRequestHandler result, int resultCode, HashMap<String, String> params, WeakReference<View> weakViewContainer) {
		  
			// The result is the String returned by the handler built in validaCorreo: the server's
			// msgError text, or "ERROR" when the call did not return OK or the field was missing.
			String msg = (String)result.getResult();
			
			// null, "NO_EXISTE" and "ERROR" all mark the address as usable. Any other value blocks
			// registration.
			if(msg == null || msg.equalsIgnoreCase("NO_EXISTE") || msg.equalsIgnoreCase("ERROR")) {
				setCorreoValido(true);
			} else {
				setCorreoValido(false);
				
				// NO_HA_VALIDADO gets its own notice. Every other value is treated as reply text
				// and placed between the two correo_existente strings, with a space before it and
				// none after.
				if(msg.equalsIgnoreCase("NO_HA_VALIDADO")) {
					String correo_no_validado = getResources().getString(R.string.correo_no_validado);
					Toast.makeText(getContext(), correo_no_validado, Toast.LENGTH_LONG).show();
				} else {
					String correo_existente_1 = getResources().getString(R.string.correo_existente_1);
					String correo_existente_2 = getResources().getString(R.string.correo_existente_2);
					Toast.makeText(getContext(), new StringBuilder(correo_existente_1).append(" ").append(msg).append(correo_existente_2).toString(), Toast.LENGTH_LONG).show();
				}
			}
		}

	};
	
	
	//Listener GET ID y CAPTCHA
	private I7C_RequestHandler.OnRequestCompleteListener getCaptchaORCL = new I7C_RequestHandler.OnRequestCompleteListener() {

		// Swaps the spinner back for the image view even on failure, so the user can press the
		// generate button again; requestSucceeded passes -1 here for a null or broken result.
		public void requestFailed(int resultCode) {
			showCaptcha();
			Toast.makeText(getContext(), getResources().getString(R.string.codigo_error_request_failed, resultCode ), Toast.LENGTH_LONG).show();
		}

		public void requestSucceeded(I7C_RequestHandler.ResponseRequestHandler result, int resultCode, HashMap<String, String> params, WeakReference<View> weakViewContainer) {
			try {
				showCaptcha();
				// rcr is null when the handler's result code was not RESULT_OK, as built in
				// onGenerateCaptcha.
				ResultCaptchaRequest rcr = (ResultCaptchaRequest) result.getResult();
				if (rcr == null) {
					requestFailed(-1);
				} else {
					// The id is stored so it is sent with the other registration parameters. A map
					// freshly built by cleanView lacks this key until this callback runs.
					register_data.put("captchaId", rcr.getId());
					ImageView captcha = (ImageView) findViewById(R.id.rv_captcha);
					captcha.setImageBitmap(rcr.getCaptcha());
				}
			} catch (Exception e) {
				Log.e("i7c_mainv2", "Error on getCaptchaORCL :: " + e);
				requestFailed(-1);
			}
		}
	};
	
	
	/**
	 * Wires a listener on every widget, then styles the views and calls cleanView, which creates
	 * register_data and starts the first captcha request. cleanView comes last because it needs
	 * every view looked up here.
	 */
	public RegisterViewV2(Context context) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		// attachToRoot is false so the root can be added with ProjectUtils' layout params on the
		// next line.
		View root_view = inflater.inflate(R.layout.register_view_v2, this, false);		
		addView(root_view, ProjectUtils.getProjectRootLP(context));
		
		
		//Boton regresar
		View btnBack = findViewById(R.id.rvBtnBack);
		btnBack.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		
		//Verificar correo
		EditText username = (EditText) findViewById(R.id.rv_username);
		username.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			public void onFocusChange(View view, boolean hasFocus) {
				// Acts only when focus leaves the field. The null check covers focus events that
				// arrive before cleanView has built the map.
				if(!hasFocus && view != null && register_data != null) {
					String text = ((EditText)view).getText().toString();
					register_data.put("username", text);
					
					// Only text matching the platform's email pattern is sent for the server
					// check. Anything else clears correo_valido at once, and the toast appears
					// only while this view is on screen.
					if(Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
						validaCorreo(text);
					} else {
						setCorreoValido(false);
						
						if(isShown()) {
							Toast.makeText(getContext(), R.string.rv_no_valid_mail, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		});
		
		//Verificar cuando se pierde el foco en password
		EditText passwd = (EditText) findViewById(R.id.rv_passwd);
		passwd.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			public void onFocusChange(View view, boolean hasFocus) {
				if(!hasFocus && view != null && register_data != null) {
					String text = ((EditText)view).getText().toString();
					
					register_data.put("password", text);
				}
			}
		});
	
		//Verificar coincidencia de passwords
		EditText confPasswd = (EditText) findViewById(R.id.rv_confPasswd);
		confPasswd.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			public void onFocusChange(View view, boolean hasFocus) {
				if(!hasFocus && view != null && register_data != null) {
					String pass2 = ((EditText)view).getText().toString();
					String pass1 = register_data.get("password");
					
					// pass1 is what the password field held when it last lost focus, which is
					// empty after cleanView. password2 is stored only on a match, so a mismatch
					// keeps the previous value; validarDatos later compares the widgets directly.
					if(!pass1.equals(pass2)) {
						Toast.makeText(getContext(), R.string.contrasenas_no_coinciden, Toast.LENGTH_LONG).show();						
					} else {
						register_data.put("password2", pass2);
					}
				}
			}
		});
		
		//Verificar cuando se pierde el foco en nombre
		EditText nombre = (EditText) findViewById(R.id.rv_nombre);
		nombre.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			public void onFocusChange(View view, boolean hasFocus) {
				if(!hasFocus && view != null && register_data != null) {
					String text = ((EditText)view).getText().toString();
					
					register_data.put("nombre", text);
				}
			}
		});
		
		//Verificar cuando se pierde el foco en apellido
		EditText apellido = (EditText) findViewById(R.id.rv_apellido);
		apellido.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			public void onFocusChange(View view, boolean hasFocus) {
				if(!hasFocus && view != null && register_data != null) {
					String text = ((EditText)view).getText().toString();
					
					register_data.put("apellido", text);
				}
			}
		});
		
		//Verificar cuando se pierde el foco en captcha
		EditText captchaText = (EditText) findViewById(R.id.rv_captchaText);
		captchaText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			public void onFocusChange(View view, boolean hasFocus) {
				if(!hasFocus && view != null && register_data != null) {
					String text = ((EditText)view).getText().toString();
					
					register_data.put("captcha", text);
				}
			}
		});
		
		//Link para acuerdo privacidad para insertar en TextView
        View acuerdoPrivacidadTV = findViewById(R.id.rv_acuerdoPrivacidadTV);
        acuerdoPrivacidadTV.setOnClickListener(new OnClickListener() {
			
			@SuppressLint("SetJavaScriptEnabled")
			public void onClick(View view) {
				// Opens the privacy notice in a full-screen dialog holding a WebView. The dialog
				// closes from its continue button, from the back key or from a touch outside it.
				final Dialog dialogWV = new Dialog(getContext());
				
				dialogWV.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialogWV.setContentView(R.layout.dialog_webview);                   
				dialogWV.getWindow().getDecorView().setBackgroundColor(0xFF234293);
				
				Button dwvBtnContinue = (Button) dialogWV.findViewById(R.id.dwv_btnContinue);
				dwvBtnContinue.setOnClickListener(new OnClickListener() {            		
					public void onClick(View view) {
						dialogWV.dismiss();
					}
				});
	           
				WebView acWV = (WebView) dialogWV.findViewById(R.id.dwv_WV);
				acWV.getSettings().setJavaScriptEnabled(true);            
				acWV.setHorizontalScrollBarEnabled(false);
				acWV.setVerticalScrollBarEnabled(false);
				acWV.setWebViewClient(new WebViewClient() {     
					// Returning true after loadUrl keeps followed links inside this same WebView
					// instead of handing them to another app.
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						view.loadUrl(url);
						return true;
					}
				});

				dialogWV.setCancelable(true);
				dialogWV.setCanceledOnTouchOutside(true);
				dialogWV.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				
				// Load errors are only logged, and the dialog is still shown.
				try {
					acWV.loadUrl("http://portal.example/html/aviso_privacidad_simplificado_movil.php");
				} catch (Exception e) {
					Log.e("WebViewLayoutMain", "error loading banner :: " + e);
				}
				
				dialogWV.show();   
			}
		});
        
        //Listener para checar click en un RadioButton de sexo
        RadioGroup sexo = (RadioGroup) findViewById(R.id.rv_sexo);
        sexo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			public void onCheckedChanged(RadioGroup radioGroup, int id) {
				// Maps the male button to "H" and the female one to "M". Any other id leaves the
				// stored value unchanged.
				switch(id) {
					case R.id.rv_radioMasculino:
						register_data.put("sexo", "H");
						break;
					case R.id.rv_radioFemenino:
						register_data.put("sexo", "M");
				}
			}
		});
        
        //Calendario para seleccionar fecha de nacimiento
        View fechaNacimientoContainer = findViewById(R.id.fechaNacimientoContainer); 
        fechaNacimientoContainer.setOnClickListener(new OnClickListener() {
            
            public void onClick(View view) {
            	final Calendar cal = Calendar.getInstance();
            	
            	// Seeds the picker with the date already shown, if any; that text has the
            	// year-month-day form written by onDateSet below.
            	try {
            		String fechaNacimiento = ((TextView) findViewById(R.id.rv_fechaNacimiento)).getText().toString();
            		
            		if(!fechaNacimiento.equalsIgnoreCase("")) {
            			// Part 1 holds the one-based month, so 1 is subtracted for Calendar's
            			// zero-based MONTH. If a part fails to parse, the exception is caught
            			// below and the fields not yet set keep the current date.
            			String[] fecha_split = fechaNacimiento.split("-");
            			
    	                cal.set(Calendar.YEAR, Integer.parseInt(fecha_split[0]));
    	                cal.set(Calendar.MONTH, (Integer.parseInt(fecha_split[1]) - 1));
    	                cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(fecha_split[2]));
            		}
	                  
            	} catch(Exception e) {
            		Log.e("i7c_mainv2", "Error set calendar :: " + e);
            	}
            	
                final CustomCalendar calendarDialog = new CustomCalendar(getContext(), new DatePickerDialog.OnDateSetListener() {

                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {                       
                    	 // Compares the picker's selected time in millis with now minus
                    	 // TEN_YEARS_OLD, so only dates more than 3650 days in the past are
                    	 // accepted. A later date only shows a toast and keeps the old value.
                    	 if(datePicker.getCalendarView().getDate() < (new Date().getTime() - TEN_YEARS_OLD)) {
			                    // Month and day are zero-padded to two digits: monthOfYear 2
			                    // becomes "03", dayOfMonth 7 becomes "07", and 11 stays "11". The
			                    // same text goes into register_data and onto the screen, matching
			                    // the split in the click handler above.
			                    String date = new StringBuilder()
			                    .append(year).append("-")
			                    .append((monthOfYear + 1) <= 9 ? "0" + (monthOfYear + 1) : (monthOfYear + 1)).append("-")
			                    .append((dayOfMonth <= 9 ? "0" + dayOfMonth : dayOfMonth)).toString();
			                        
			                    TextView fechaNacimiento = (TextView) findViewById(R.id.rv_fechaNacimiento);
			                    register_data.put("fechaNac", date);
			                    fechaNacimiento.setText(date);
                    	 } else {
                    		 Toast.makeText(getContext(), R.string.no_valid_date, Toast.LENGTH_LONG).show();
                    	 }
                    }
                }, cal);
                
                calendarDialog.show();
            }
        });
        
        //Listener para boton REGISTRAR
        View btnRegister = findViewById(R.id.rv_btnRegister);
        btnRegister.setOnClickListener(new OnClickListener() {
			
			public void onClick(View view) {
				onRegister();
			}
		});
        
        View btnGenerateCaptcha = findViewById(R.id.rv_btnGenerateCaptcha);
        btnGenerateCaptcha.setOnClickListener(new OnClickListener() {
			
			public void onClick(View view) {
				onGenerateCaptcha();
			}
		});
		
		setStyle();
		cleanView();
	}
	
	public I7C_mainV2 getMainClass() {
        // Throws ClassCastException if the Context is not an I7C_mainV2.
        return (I7C_mainV2) getContext();
    }
	
	private void setStyle() {
		// Expects the activity's tfs array to hold at least two typefaces: index 0 for the back
		// button and the date value, index 1 for labels, radio buttons and buttons.
		Typeface[] tfs = getMainClass().tfs;

		//HEADER
		TextView rvHeaderText = (TextView) findViewById(R.id.rvHeaderText);
		rvHeaderText.setTypeface(null, Typeface.BOLD);
		
		//BOTON REGRESAR
		TextView rvBtnBack = (TextView) findViewById(R.id.rvBtnBack);
		rvBtnBack.setTypeface(tfs[0], Typeface.BOLD);
		
		//BODY
		TextView rv_lbl_sexo = (TextView) findViewById(R.id.rv_lbl_sexo);
		rv_lbl_sexo.setTypeface(tfs[1]);
		
		TextView rv_lbl_fechaNacimiento = (TextView) findViewById(R.id.rv_lbl_fechaNacimiento);
		rv_lbl_fechaNacimiento.setTypeface(tfs[1]);
		
		TextView rv_fechaNacimiento = (TextView) findViewById(R.id.rv_fechaNacimiento);
		rv_fechaNacimiento.setTypeface(tfs[0]);
		
		RadioButton rv_radioMasculino = (RadioButton) findViewById(R.id.rv_radioMasculino);
		rv_radioMasculino.setTypeface(tfs[1]);
		
		RadioButton rv_radioFemenino = (RadioButton) findViewById(R.id.rv_radioFemenino);
		rv_radioFemenino.setTypeface(tfs[1]);
		
		TextView rv_acuerdoPrivacidadTV = (TextView) findViewById(R.id.rv_acuerdoPrivacidadTV);
		rv_acuerdoPrivacidadTV.setTypeface(tfs[1]);
		
		Button rv_btnRegister = (Button) findViewById(R.id.rv_btnRegister);
		rv_btnRegister.setTypeface(tfs[1]);
		
		Button rv_btnGenerateCaptcha = (Button) findViewById(R.id.rv_btnGenerateCaptcha);
		rv_btnGenerateCaptcha.setTypeface(tfs[1]);
		
		//HYPERLINK ACUERDO DE PRIVACIDAD
        ((TextView) findViewById(R.id.rv_acuerdoPrivacidadTV)).setText(Html.fromHtml(getResources().getString(R.string.rv_privacy_policy)));
	}
	
	/**
	 * Resets the form to its starting state: a new parameter map with every key the registration
	 * sends, empty fields, male selected, privacy box unchecked and the view scrolled to the top.
	 * The map is created before onGenerateCaptcha so that the captcha id from that request lands
	 * in the new map.
	 */
	public void cleanView() {
		setCorreoValido(false);
		register_data = new HashMap<String, String>();

		// Keys start as empty strings rather than being absent, because validarDatos and the
		// confirm-password listener call equals on the stored values, which throws on null. "sexo"
		// starts as "H" to match the male button checked below.
		register_data.put("accion", "insert");
		register_data.put("id", "");
		register_data.put("secc", "");
		register_data.put("tipo", "");
		register_data.put("dispositivo", "android");
		register_data.put("username", "");
		register_data.put("password", "");
		register_data.put("password2", "");
		register_data.put("nombre", "");
		register_data.put("apellido", "");
		register_data.put("sexo", "H");
		register_data.put("fechaNac", "");
		register_data.put("captcha", "");
		
		//Scroll to top
		ScrollView rvSV = (ScrollView) findViewById(R.id.rv_SV);
		rvSV.scrollTo(0, 0);

		EditText username = (EditText) findViewById(R.id.rv_username);
		EditText passwd = (EditText) findViewById(R.id.rv_passwd);
		EditText confPasswd = (EditText) findViewById(R.id.rv_confPasswd);
		EditText nombre = (EditText) findViewById(R.id.rv_nombre);
		EditText apellido = (EditText) findViewById(R.id.rv_apellido);
		TextView fechaNacimiento = (TextView) findViewById(R.id.rv_fechaNacimiento);
		RadioButton radioMasculino = (RadioButton) findViewById(R.id.rv_radioMasculino);
        CheckBox acuerdoPrivacidadCB = (CheckBox) findViewById(R.id.rv_acuerdoPrivacidadCB);
		
		username.setText("");
		passwd.setText("");
		confPasswd.setText("");
		nombre.setText("");
		apellido.setText("");
		fechaNacimiento.setText("");
		
		radioMasculino.setChecked(true);
		acuerdoPrivacidadCB.setChecked(false);
		
		// Each reset also requests a new captcha id and image.
		onGenerateCaptcha();
	}
	
	
	private void validaCorreo(String email) {
		// Starts the server check of an email; the result reaches validaCorreoORCL. This handler
		// turns the response into a plain String: the JSON field msgError when the result code is
		// RESULT_OK, and "ERROR" otherwise.
		I7C_RequestHandler validaCorreo = new I7C_RequestHandler(getContext()) {
			public Object resultAsyncHandler(I7C_RequestHandler.ResponseRequestHandler response) {
				int result_code = response.getResultCode();
				String msg = "ERROR";
				
				if(result_code == I7C_RequestHandler.RESULT_OK) {
					JSONObject respObj = response.getResponseJsonObj();
					if(respObj != null) {
						try {
							// A missing msgError key throws here and leaves msg as "ERROR".
							msg = respObj.getString("msgError");
						} catch(Exception e) {
							Log.e("i7c_mainv2", "Error en validaCorreoOCRL :: " + e);
						}						
					} 
				} 
				
				return msg;
			}
		};
		
		validaCorreo.setOnRequestCompleteListener(validaCorreoORCL);
		validaCorreo.validaCorreo(email);
	}
	
	public boolean isCorreoValido() {
		return correo_valido;
	}

	public void setCorreoValido(boolean correo_valido) {
		this.correo_valido = correo_valido;
	}
	
	/**
	 * Syncs register_data with the current widget text and checks the fields in a fixed order:
	 * email status, password present, passwords equal, name, surname, birth date, captcha text and
	 * privacy box. It stops at the first failure with one toast and returns false.
	 */
	private boolean validarDatos() {
		String username_reg = register_data.get("username");
		String username_val = ((EditText) findViewById(R.id.rv_username)).getText().toString();
		
		// When the email text differs from the value stored on focus loss, the stored status is
		// cleared and a new check starts. That check is asynchronous, so the test just below still
		// sees false and this attempt is refused; a later press sees whatever the listener has
		// stored by then.
		if(!username_reg.equals(username_val)) {
			register_data.put("username", username_val);
			// Correo cambiado sin perder el foco: se valida de nuevo
			setCorreoValido(false);
			if(Patterns.EMAIL_ADDRESS.matcher(username_val).matches()) {
				validaCorreo(username_val);
			}
		}
		
		if(!isCorreoValido()) {
			String correo_no_valido = getResources().getString(R.string.correo_no_valido);
			Toast.makeText(getContext(), correo_no_valido, Toast.LENGTH_LONG).show();
			return false;
		} else {
			String password = register_data.get("password");
			String password2 = register_data.get("password2");
			String password_val = ((EditText) findViewById(R.id.rv_passwd)).getText().toString();
			String password2_val = ((EditText) findViewById(R.id.rv_confPasswd)).getText().toString();
			
			if(!password.equals(password_val)) {
				register_data.put("password", password_val);
			}
			
			if(!password2.equals(password2_val)) {
				register_data.put("password2", password2_val);
			}
			
			// equalsIgnoreCase("") is only an emptiness test, so input made of spaces passes.
			if(password_val.equalsIgnoreCase("")) {
				String contrasena_no_valida = getResources().getString(R.string.contrasena_no_valida);
				Toast.makeText(getContext(), contrasena_no_valida, Toast.LENGTH_LONG).show();
				return false;			
			} else {
				if(!password_val.equals(password2_val)) {
					String contrasenas_no_coinciden = getResources().getString(R.string.contrasenas_no_coinciden);
					Toast.makeText(getContext(), contrasenas_no_coinciden, Toast.LENGTH_LONG).show();
					return false;
				} else {
					String nombre = register_data.get("nombre");
					String nombre_val = ((EditText) findViewById(R.id.rv_nombre)).getText().toString();
					
					if(!nombre.equals(nombre_val)) {
						register_data.put("nombre", nombre_val);
					}
					
					if(nombre_val.equalsIgnoreCase("")) {
						String nombre_no_valido = getResources().getString(R.string.nombre_no_valido);
						Toast.makeText(getContext(), nombre_no_valido, Toast.LENGTH_LONG).show();
						return false;
					} else {
						String apellido = register_data.get("apellido");
						String apellido_val = ((EditText) findViewById(R.id.rv_apellido)).getText().toString();
						
						if(!apellido.equals(apellido_val)) {
							register_data.put("apellido", apellido_val);
						}
						
						if(apellido_val.equalsIgnoreCase("")) {
							String apellido_no_valido = getResources().getString(R.string.apellido_no_valido);
							Toast.makeText(getContext(), apellido_no_valido, Toast.LENGTH_LONG).show();
							return false;
						} else {
							// The birth date has no text widget to re-read. Only the picker's
							// onDateSet sets it, so an empty value means no accepted date was
							// picked.
							String fechaNac = register_data.get("fechaNac");
							if(fechaNac.equalsIgnoreCase("")) {
								String fechaNac_no_valida = getResources().getString(R.string.fechaNac_no_valida);
								Toast.makeText(getContext(), fechaNac_no_valida, Toast.LENGTH_LONG).show();
								return false;
							} else {
								String captcha = register_data.get("captcha");
								String captcha_val = ((EditText) findViewById(R.id.rv_captchaText)).getText().toString();
								
								if(!captcha.equals(captcha_val)) {
									register_data.put("captcha", captcha_val);
								}
								
								if(captcha_val.equalsIgnoreCase("")) {
									String captcha_no_valido = getResources().getString(R.string.captcha_no_valido);
									Toast.makeText(getContext(), captcha_no_valido, Toast.LENGTH_LONG).show();
									return false;
								} else {
									boolean acepta_acuerdo = ((CheckBox) findViewById(R.id.rv_acuerdoPrivacidadCB)).isChecked();
									if(!acepta_acuerdo) {
										String no_acepta_acuerdo = getResources().getString(R.string.no_acepta_acuerdo);
										Toast.makeText(getContext(), no_acepta_acuerdo, Toast.LENGTH_LONG).show();
										return false;
									} else {
										return true;
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	private void onRegister() {
		// Asks for confirmation before sending. Only the positive button sends register_data,
		// whose values validarDatos has just synced.
		if(validarDatos()) {
			AlertDialog.Builder register_dialog = new AlertDialog.Builder(getContext());
			register_dialog.setMessage(R.string.rv_all_data_ok);
			register_dialog.setNegativeButton(R.string.answerNo, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}
			});	
			
			register_dialog.setPositiveButton(R.string.answerYes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					
					I7C_RequestHandler registroUsuarioRH = new I7C_RequestHandler(getContext()) {
						public Object resultAsyncHandler(I7C_RequestHandler.ResponseRequestHandler response) {
							// Builds a ResultRegisterRequest from the JSON reply. The status is
							// read from "estatus", else from "status", and stays 200 when neither
							// key exists. A non-numeric value, or a null reply object, throws and
							// gives -1.
							ResultRegisterRequest rrr = new ResultRegisterRequest();
							
							JSONObject respObj = response.getResponseJsonObj();
							int estatus = 200;
                            try {
                                if(respObj.has("estatus")) {
                                    estatus = Integer.parseInt(respObj.getString("estatus"));
                                } else {
                                    if(respObj.has("status")) {   //Alternate key for estatus
                                        estatus = Integer.parseInt(respObj.getString("status"));
                                    }  }
                            } catch (Exception e) {
                                estatus = -1;
                                Log.e("i7c_mainv2", "Error al parsear estatus :: " + e.getMessage());
                            }
                            rrr.setEstatus(estatus);

			    			// The message comes from "message", else from "msg". Only when both
			    			// are absent and the status is 200 does it fall back to the success
			    			// string. Any exception leaves it empty, and registroUsuarioORCL then
			    			// shows the error toast instead of a dialog.
			    			String message = "";
                            try {
                                if(respObj.has("message")) {
                                    message = respObj.getString("message");
                                } else{
                                    if(respObj.has("msg")) {   //Alternate key for message
                                        message = respObj.getString("msg");
                                    } else {
                                        if(estatus == 200) {   //If no message, estatus 200
                                            message = RegisterViewV2.this.getResources().getString(R.string.register_successfull);
                                        }  }
                                }
                            } catch (Exception e) {
                                Log.e("i7c_mainv2", "Error al parsear message :: " + e.getMessage());
                                message = "";
                            }
                            rrr.setMessage(message);

							return rrr;
						}
					};	
					
					registroUsuarioRH.setOnRequestCompleteListener(registroUsuarioORCL);
					registroUsuarioRH.registroUsuario(register_data);
					
					// The confirmation dialog closes as soon as the request starts, not when it
					// finishes.
					dialogInterface.dismiss();
				}
			});	
			register_dialog.create().show();
		}
	}
	
	private void showCaptchaLoading() {
		View	captcha = findViewById(R.id.rv_captcha),
				captchaLoading = findViewById(R.id.rv_captcha_loading);
		
		// Only one of spinner and captcha image is visible at a time; showCaptcha does the reverse
		// and runs on both success and failure.
		captchaLoading.setVisibility(View.VISIBLE);
		captcha.setVisibility(View.GONE);
	}
	
	private void showCaptcha() {
		View	captcha = findViewById(R.id.rv_captcha),
				captchaLoading = findViewById(R.id.rv_captcha_loading);
		
		captcha.setVisibility(View.VISIBLE);
		captchaLoading.setVisibility(View.GONE);
	}
	
	/* 1.- Obtener el id y con el procesarlo para extraer la imagen */
	private void onGenerateCaptcha() {
    	
    	// The spinner shows until getCaptchaORCL calls showCaptcha. The image URL combines the
    	// server base, taken from the i7c.server system property when set or a built-in default
    	// otherwise, with the returned id and a suffix from AppUtils.getRandom(3). A result code
    	// other than RESULT_OK yields a null result, which getCaptchaORCL reports as -1.
    	showCaptchaLoading();
    	
    	I7C_RequestHandler getCaptcha = new I7C_RequestHandler(getContext()) {
			public Object resultAsyncHandler(I7C_RequestHandler.ResponseRequestHandler response) {
				ResultCaptchaRequest rcr = null;

				int resultCode = response.getResultCode();
				if(resultCode == I7C_RequestHandler.RESULT_OK) {
					rcr = new ResultCaptchaRequest();

					String id = response.getResponseString();               
	            	rcr.setId(id);
	            	                        
	            	String urlCaptcha = System.getProperty("i7c.server", "http://portal.example/") + "cgi-bin/test/imageText_new.pl?h=" + id + "&rand=" + AppUtils.getRandom(3);
	            	Bitmap bitmapCaptcha = AppUtils.getBitmapFromURL(urlCaptcha);
		            rcr.setCaptcha(bitmapCaptcha);
				}
				
				return rcr;
			}
		}; 
		
		getCaptcha.setOnRequestCompleteListener(getCaptchaORCL);
		getCaptcha.setShowMessageDialog(false);
		getCaptcha.getCaptcha();
	}
	
    public void onBackPressed() {
		// Leaves the form through the activity's showParentFragment; the header back button calls
		// this too.
		getMainClass().showParentFragment();
	}

}
