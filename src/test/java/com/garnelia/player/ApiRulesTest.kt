/*
 * Pins the rules shared by every server call. A Retrofit response becomes a success, empty or
 * error ApiResponse. Error text is picked from JSON keys in a fixed preference, with a default
 * otherwise. Register statuses decide which players count as active and get auth data. The
 * Authorization header appears only while a usable token is stored.
 */
package com.garnelia.player

import com.garnelia.player.di.DIProvider
import com.garnelia.player.repository.api.response.RegisterResponse
import com.garnelia.player.repository.api.response.base.ApiEmptyResponse
import com.garnelia.player.repository.api.response.base.ApiErrorResponse
import com.garnelia.player.repository.api.response.base.ApiResponse
import com.garnelia.player.repository.api.response.base.ApiSuccesResponse
import com.garnelia.player.repository.api.utils.ErrorHelper
import com.garnelia.player.repository.api.utils.RequestHeader
import com.garnelia.player.repository.domain.AuthData
import com.garnelia.player.repository.domain.RegisterState
import com.garnelia.player.repository.domain.ResgisterStatus
import java.io.IOException
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Response

/** The rules under every server call: responses, error messages, statuses and the Bearer header. */
class ApiRulesTest : PlayerTestBase() {

    @Test
    fun responsesAreSuccessEmptyOrErrorWithTheServersMessage() {
        assertEquals("x", (ApiResponse.create(Response.success("x")) as ApiSuccesResponse).data)
        // A 204 counts as empty even though a body is supplied.
        assertTrue(ApiResponse.create(Response.success(204, "x")) is ApiEmptyResponse)
        // A 409 with a JSON body yields the body's "message" as the error text, alongside the HTTP
        // code.
        val error = ApiResponse.create(Response.error<String>(409, ResponseBody.create(MediaType.parse("application/json"), """{"message":"taken"}""")))
        assertEquals("taken" to 409, (error as ApiErrorResponse).errorMsg to error.code)
        // A thrown exception has no HTTP code, so the code is 0 and the text is the exception's
        // message.
        val failure = ApiResponse.create<String>(IOException("no route"))
        assertEquals("no route" to 0, failure.errorMsg to failure.code)
    }

    @Test
    fun errorMessagesAreTakenByKeyOrderElseTheDefault() {
        // "key" wins over "message", "msg" and "error"; the next line shows that "msg" beats
        // "error".
        assertEquals("k", ErrorHelper.getMsgFrom("""{"error":"e","msg":"m","message":"s","key":"k"}""", "d"))
        assertEquals("m", ErrorHelper.getMsgFrom("""{"error":"e","msg":"m"}""", "d"))
        // An unknown key, or a body that is not JSON, falls back to the supplied default.
        assertEquals("d", ErrorHelper.getMsgFrom("""{"detail":"x"}""", "d"))
        assertEquals("d", ErrorHelper.getMsgFrom("<html>502</html>", "d"))
        // An empty message is replaced by the fixed text "Error Occurred".
        assertEquals("Error Occurred", ErrorHelper.getValidErrorMsg(""))
    }

    @Test
    fun onlyConfirmedAndWorkingPlayersAreActiveAndSignIn() {
        // Of statuses 1 to 6, only 2 and 3 are active.
        assertEquals(listOf(false, true, true, false, false, false), (1..6).map { ResgisterStatus.from(it).isActive() })
        assertEquals(ResgisterStatus.WAITING_TO_CONFIRM, ResgisterStatus.from(0))
        // Status 4 gives no auth data even though tokens are present; status 2 passes them on.
        assertNull(RegisterState(RegisterResponse(4, "t", "r", null, null, null)).authData)
        assertEquals("t", RegisterState(RegisterResponse(2, "t", "r", null, null, null)).authData?.authToken)
    }

    @Test
    fun bearerHeaderOnlyWithAStoredToken() {
        assertTrue(RequestHeader.getQueryHeadersAndroid().isEmpty())
        // A blank token is saved, but it does not count, so the headers stay empty.
        DIProvider.authRepo().signIn(AuthData(" ", "r", null, null))
        assertTrue(RequestHeader.getQueryHeadersAndroid().isEmpty())
        DIProvider.authRepo().signIn(AuthData("tok", "r", null, null))
        assertEquals(listOf("Authorization" to "Bearer tok"), RequestHeader.getQueryHeadersAndroid().map { it.key to it.value })
    }
}
