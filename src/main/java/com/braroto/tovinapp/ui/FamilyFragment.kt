/*
 * Shows the stored profile (nickname, mobile number and avatar from Preferences) and wires the
 * screen's buttons. Tapping the avatar opens a system content picker for images. onActivityResult
 * reads the picked content into bytes on an io thread, then on the main thread stores them as
 * Base64 in Preferences and displays them. Logout clears the stored mobile number and password
 * before opening LoginActivity and finishing the host activity, while the about and FAQ rows each
 * open their own activity.
 */
package com.braroto.tovinapp.ui

import android.app.Fragment
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.braroto.tovinapp.R
import com.braroto.tovinapp.model.Preferences
import com.braroto.tovinapp.util.bitmap
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream

class FamilyFragment : Fragment() {


    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater!!.inflate(R.layout.fragment_family, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each field is set only when a value is stored; a null leaves the layout's default text
        // in place.
        Preferences.nickName?.let {
            this.view!!.findViewById<TextView>(R.id.textNickName).text = it
        }
        Preferences.mobileNumber?.let {
            this.view!!.findViewById<TextView>(R.id.textMobileNumber).text = it
        }
        // The avatar is kept as Base64 text, so it is decoded to bytes and then to a bitmap,
        // mirroring the encoding done in onActivityResult.
        Preferences.avatarBase64?.let {
            val bytes = Base64.decode(it, Base64.DEFAULT)
            this.view!!.findViewById<CircleImageView>(R.id.imageAvatar).setImageBitmap(bytes.bitmap())
        }



        this.view!!.findViewById<CircleImageView>(R.id.imageAvatar).setOnClickListener {
            // CATEGORY_OPENABLE limits the picker to content that can be opened as a stream, which
            // openInputStream in the result handler relies on.
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "image/*"
            }
            startActivityForResult(intent, REQUEST_CODE_PHOTO)
        }

        this.view!!.findViewById<Button>(R.id.buttonLogout).setOnClickListener {
            // Only the credentials are cleared; the nickname and avatar stay in Preferences.
            Preferences.mobileNumber = null
            Preferences.password = null
            val intent = Intent(activity, LoginActivity::class.java)
            // CLEAR_TOP with SINGLE_TOP reuses an existing LoginActivity in the task and removes
            // the activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(intent)
            activity?.finish()
        }

        this.view!!.findViewById<FrameLayout>(R.id.layoutAbout).setOnClickListener {
            val intent = Intent(activity, AboutActivity::class.java)
            startActivity(intent)
        }

        this.view!!.findViewById<FrameLayout>(R.id.layoutFaq).setOnClickListener {
            val intent = Intent(activity, FAQActivity::class.java)
            startActivity(intent)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only picker results are handled here; a null data intent leaves everything unchanged.
        if (requestCode == REQUEST_CODE_PHOTO) {
            Log.i(TAG, "REQUEST_CODE_PHOTO data: $data")
            if (data != null) {
                Observable.just(data)
                    .subscribeOn(Schedulers.io())
                    .map {
                        // it.data is the picked content URI, which is read through the host
                        // activity's content resolver.
                        val inputStream =
                            activity.contentResolver.openInputStream(Uri.parse(it.data.toString()))
                        val buffer = ByteArray(1024)
                        val byteArrayOutputStream = ByteArrayOutputStream()

                        // Copies in chunks of up to 1024 bytes until read returns -1; a 2500-byte
                        // image could take reads of 1024, 1024 and 452 bytes.
                        while (true) {
                            val bytesRead = inputStream.read(buffer)
                            if (bytesRead == -1) {
                                // finished
                                break
                            }
                            byteArrayOutputStream.write(buffer, 0, bytesRead)
                        }

                        // The bytes are taken out before the streams are closed, and become the
                        // value passed on to the main-thread step.
                        val returnByteArray = byteArrayOutputStream.toByteArray()

                        byteArrayOutputStream.close()
                        inputStream.close()

                        returnByteArray
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ byteArray ->
                        Preferences.avatarBase64 =
                                Base64.encodeToString(byteArray, Base64.DEFAULT)
                        // This runs on the main thread, so the decoded bitmap can be set on the
                        // view directly.
                        view!!.findViewById<CircleImageView>(R.id.imageAvatar)
                            .setImageBitmap(byteArray.bitmap())
                    }, {
                        // An unreadable pick leaves the stored and shown avatar unchanged.
                        Log.e(TAG, "REQUEST_CODE_PHOTO read failed: $it")
                    })
            }

        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        private const val TAG = "FamilyFragment"
        /**
         * Lets onActivityResult tell the avatar picker's result apart from any other request.
         */
        const val REQUEST_CODE_PHOTO = 1
    }
}
