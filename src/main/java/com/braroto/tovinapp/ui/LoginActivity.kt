/*
 * Shows a login form over a full-window background and signs the user in. The login button reads
 * the mobile number and password and asks the REST service to log in asynchronously. A successful
 * reply with a body stores the number, password and nickname in Preferences, opens MainActivity
 * and finishes. A server error reply is parsed into ErrorResponse and its message is toasted, and
 * a transport failure gets one of two fixed toasts. The forgot-password text opens its own
 * activity.
 */
package com.braroto.tovinapp.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.braroto.tovinapp.R
import com.braroto.tovinapp.model.Preferences
import com.braroto.tovinapp.restapi.ErrorResponse
import com.braroto.tovinapp.restapi.RestApi
import com.braroto.tovinapp.restapi.UserInformationResponse
import java.net.ConnectException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Set on the window, so the image lies behind the whole content view.
        window.setBackgroundDrawableResource(R.drawable.login)

        val buttonLogin = findViewById<Button>(R.id.buttonLogin)
        buttonLogin.setOnClickListener {
            login()
        }

        val textForgetPassword = findViewById<TextView>(R.id.textForgetPassword)
        textForgetPassword.setOnClickListener {
            startActivity(Intent(this, ForgetPasswordActivity::class.java))
        }
    }

    /**
     * Checks run in field order and stop at the first empty field, marking only that field.
     */
    private fun login() {
        val editTextMobile = findViewById<AutoCompleteTextView>(R.id.textMobileNumber)
        val mobileNumber = editTextMobile.text.toString()
        if (mobileNumber == "") {
            editTextMobile.error = "请输入手机号"
            return
        }

        val editTextPassword = findViewById<EditText>(R.id.textPassword)
        val password = editTextPassword.text.toString()
        if (password == "") {
            editTextPassword.error = "请输入密码"
            return
        }

        // enqueue returns at once and the callbacks below run later; until then the form stays as
        // it is, so a second tap sends a second request.
        RestApi.brarotoService.login(mobileNumber, password).enqueue(object : Callback<UserInformationResponse> {
            override fun onResponse(call: Call<UserInformationResponse>?, response: Response<UserInformationResponse>?) {
                if (response != null) {
                    if (response.isSuccessful) {
                        val result = response.body()
                        // A successful reply without a body leaves the user on the form with no
                        // message.
                        if (result != null) {
                            // The credentials are stored only after the server has accepted them.
                            Preferences.mobileNumber = mobileNumber
                            Preferences.password = password
                            Preferences.nickName = result.nickName

                            startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                            // Finishing takes the login screen off the back stack, so Back from
                            // the main screen does not return here.
                            finish()
                        }
                    } else {
                        val error = RestApi.errorConverter.convert(response.errorBody()) as ErrorResponse
                        Toast.makeText(this@LoginActivity, error.message, Toast.LENGTH_LONG).show()
                    }
                }
            }

            override fun onFailure(call: Call<UserInformationResponse>?, t: Throwable?) {
                // A ConnectException means the server could not be reached, so the toast asks the
                // user to check the phone's network; every other failure gets the generic
                // unknown-error text.
                if (t is ConnectException) {
                    Toast.makeText(this@LoginActivity, "网络异常，请检查手机网络是否打开。", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this@LoginActivity, "未知错误。", Toast.LENGTH_LONG).show()
                }
            }
        })
    }
}
