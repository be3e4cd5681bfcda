/*
 * Lets a user reset a password by mobile number. One button asks the server, through
 * RestApi.brarotoService, to send an auth code to the entered number. A second button checks the
 * form locally and then submits the number, the code and both password entries. Both calls are
 * enqueued asynchronously, and their callbacks report the outcome with toasts; server error bodies
 * are converted to ErrorResponse so their message can be shown. After a successful reset the
 * number is saved in Preferences and control returns to LoginActivity.
 */
package com.braroto.tovinapp.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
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

class ForgetPasswordActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_password)
        window.setBackgroundDrawableResource(R.drawable.login)

        // Requesting a code needs only the mobile number; an empty field gets an error mark and no
        // request is sent.
        val authCodeRequestButton = findViewById<Button>(R.id.buttonRequestAuthCode)
        authCodeRequestButton.setOnClickListener {
            val editTextMobileNumber = findViewById<AutoCompleteTextView>(R.id.textMobileNumber)
            val mobileNumber = editTextMobileNumber.text.toString()
            if (mobileNumber == "") {
                editTextMobileNumber.error = "请输入手机号"
            } else {
                // The callback runs once the server replies; the success toast appears only when
                // the body is non-null, and a null response shows nothing at all.
                RestApi.brarotoService.requestAuthCode(mobileNumber, 2).enqueue(object : Callback<Unit> {
                    override fun onResponse(call: Call<Unit>?, response: Response<Unit>?) {
                        if (response != null) {
                            if (response.isSuccessful) {
                                val result = response.body()
                                if (result != null) {
                                    Toast.makeText(this@ForgetPasswordActivity, "验证码已发送。", Toast.LENGTH_LONG).show()
                                }
                            } else {
                                // A non-successful HTTP status lands here; the error body is
                                // converted by RestApi.errorConverter and its message is shown as
                                // given by the server.
                                val error = RestApi.errorConverter.convert(response.errorBody()) as ErrorResponse
                                Toast.makeText(this@ForgetPasswordActivity, error.message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    override fun onFailure(call: Call<Unit>?, t: Throwable?) {
                        // onFailure covers calls that got no HTTP response; a ConnectException
                        // gets a network hint, and any other throwable gets a generic message.
                        if (t is ConnectException) {
                            Toast.makeText(this@ForgetPasswordActivity, "网络异常，请检查手机网络是否打开。", Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(this@ForgetPasswordActivity, "未知错误。", Toast.LENGTH_LONG).show()
                        }
                    }
                })
            }
        }

        val editTextPasswordConfirm = findViewById<EditText>(R.id.textPasswordConfirm)
        // Returning true marks every editor action on the confirm field as handled, so the
        // keyboard's action key does nothing further there.
        editTextPasswordConfirm.setOnEditorActionListener { _, _, _ ->
            true
        }

        val buttonRegister = findViewById<Button>(R.id.buttonRegister)
        buttonRegister.setOnClickListener {
            resetPassword()
        }
    }

    /**
     * Checks mobile, password and confirmation in that order, stopping at the first failing field
     * and marking only that one; the auth code field is sent without a local check.
     */
    private fun resetPassword() {
        val editTextMobile = findViewById<AutoCompleteTextView>(R.id.textMobileNumber)
        if (editTextMobile.text.toString() == "") {
            editTextMobile.error = "请输入手机号"
            return
        }

        val editTextPassword = findViewById<EditText>(R.id.textPassword);
        val password = editTextPassword.text.toString()
        if (password == "") {
            editTextPassword.error = "请输入密码"
            return
        }

        val editTextPasswordConfirm = findViewById<EditText>(R.id.textPasswordConfirm);
        if (editTextPasswordConfirm.text.toString() == "") {
            editTextPasswordConfirm.error = "请确认密码"
            return
        }

        // Reached only when both password fields are non-empty; for example "abc" against "abd"
        // marks the confirm field and sends nothing.
        if (password != editTextPasswordConfirm.text.toString()) {
            editTextPasswordConfirm.error = "密码不一致"
            return
        }

        // The confirmation is sent along with the password even though it has just been checked
        // equal.
        RestApi.brarotoService.resetPassword(
                editTextMobile.text.toString(),
                findViewById<AutoCompleteTextView>(R.id.textAuthCode).text.toString(),
                password,
                editTextPasswordConfirm.text.toString()).enqueue(object : Callback<UserInformationResponse> {
            override fun onResponse(call: Call<UserInformationResponse>?, response: Response<UserInformationResponse>?) {
                if (response != null) {
                    if (response.isSuccessful) {
                        val result = response.body()
                        if (result != null) {
                            Log.i(TAG, "onNext: $result")
                            // 保存到本地配置
                            Preferences.mobileNumber = findViewById<AutoCompleteTextView>(R.id.textMobileNumber).text.toString()

                            // Go to login
                            val intent = Intent(this@ForgetPasswordActivity, LoginActivity::class.java)
                            // CLEAR_TOP with SINGLE_TOP means that if LoginActivity is already in
                            // the task, the activities above it are removed and the existing
                            // instance gets the intent instead of a new one being created.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            startActivity(intent)
                            // Finishing here keeps the reset screen off the back stack in case
                            // CLEAR_TOP did not remove it.
                            finish()
                        }
                    } else {
                        val error = RestApi.errorConverter.convert(response.errorBody()) as ErrorResponse
                        Toast.makeText(this@ForgetPasswordActivity, error.message, Toast.LENGTH_LONG).show();
                    }
                }
            }

            override fun onFailure(call: Call<UserInformationResponse>?, t: Throwable?) {
                if (t is ConnectException) {
                    Toast.makeText(this@ForgetPasswordActivity, "网络异常，请检查手机网络是否打开。", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this@ForgetPasswordActivity, "未知错误。", Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    companion object {
        /**
         * Log tag used for the success message in resetPassword.
         */
        private val TAG = "ForgetPasswordActivity"
    }
}
