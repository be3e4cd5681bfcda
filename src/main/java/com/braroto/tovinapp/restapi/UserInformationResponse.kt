package com.braroto.tovinapp.restapi

/**
 * Class input for response
 */
data class UserInformationResponse (
    var id : Int = 0,
    var accessToken : String = "",
    var mobileNumber : String = "",
    var avatar : String = "",
    var nickName : String = "",
    var gender : Int? = null,
    var dateOfBirth : String? = null

){}
