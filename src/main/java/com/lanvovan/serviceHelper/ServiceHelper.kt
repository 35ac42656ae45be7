/*
 * Builds two Retrofit clients, one for the "api/applications/" base and one for
 * "api/v2/applications/". It also declares the Retrofit interfaces whose relative POST paths
 * resolve against those bases, plus a native show() method. The host comes from the
 * lanvovan.server system property, so both clients follow it. A single process-wide instance is
 * reached through the companion, whose init loads the native library when the class is
 * initialized. No converter factory is installed, so calls take form field maps or multipart
 * bodies and return a raw ResponseBody for the caller to parse.
 */
package com.lanvovan.serviceHelper

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path

class ServiceHelper {

    private val host = System.getProperty("lanvovan.server", "https://api.example/")  // another host: -Dlanvovan.server
    private val baseUrl = host + "api/applications/"  //base url
    private val baseUrlV2 = host + "api/v2/applications/"

    //---------- retrofit instance ---------
    val retrofit: Retrofit = Retrofit.Builder().baseUrl(baseUrl).build()
    /**
     * Same setup against the v2 base, so an interface created from this client posts the same
     * relative paths under api/v2/applications/.
     */
    val retrofitV2: Retrofit = Retrofit.Builder().baseUrl(baseUrlV2).build()
    /**
     * Implemented in native-lib, which the companion's init loads.
     */
    external fun show(): String

    companion object {  //---------- singleton implemanation -------

        init {
            // Runs during class initialization, before any ServiceHelper exists, so show() is
            // already linked whenever an instance calls it.
            System.loadLibrary("native-lib")
        }

        @Volatile private var shared: ServiceHelper? = null
        /**
         * Both accessors unwrap the nullable result with !!. JvmName gives Java callers instanceOf
         * because the instance property already compiles to a getter named getInstance().
         */
        val instance get() = getInstanceOrCreate()!!
        @JvmName("instanceOf") fun getInstance() = getInstanceOrCreate()!!

        /**
         * Creates and stores a ServiceHelper on the first call and returns the stored one on later
         * calls.
         */
        fun getInstanceOrCreate(): ServiceHelper? {
            if (shared == null) synchronized(ServiceHelper::class.java) { shared = ServiceHelper() }
            return shared
        }
    }


    interface UserService {

        @FormUrlEncoded
        @POST("users/{value}/edit")
        fun updateUser(@Path("value") id: Int, @FieldMap requestBody : Map<String,String>): Call<ResponseBody>


        @Multipart
        @POST("users/{value}/edit")
        fun uploadUserAvatar(@Path("value") id: Int, @Part avatar: MultipartBody.Part, @PartMap requestBody : Map<String, @JvmSuppressWildcards RequestBody>): Call<ResponseBody>

        @FormUrlEncoded
        @POST("social-login")
        fun socialLogin(@FieldMap requestBody : Map<String,String>): Call<ResponseBody>

        @FormUrlEncoded
        @POST("users/{value}")
        fun updateUserData(@Path("value") value: Int, @FieldMap requestBody: Map<String, String>): Call<ResponseBody>
    }


    interface CategoryService {


        @FormUrlEncoded
        @POST("categories/")
        fun fetchCategories(@FieldMap requestBody : Map<String,String>): Call<ResponseBody>
    }


    interface CommentService {


        /**
         * The path starts with the media id rather than a fixed word, so media 7 and comment 3
         * give 7/comments/3.
         */
        @FormUrlEncoded
        @POST("{media_id}/comments/{comment_id}")
        fun postReplyToComment(@Path("media_id") mediaId: Int,
                               @Path("comment_id") commentId: Int,
                               @FieldMap requestBody : Map<String,String>): Call<ResponseBody>

        @FormUrlEncoded
        @POST("comments/{value}")
        fun addComment(@Path("value") value: Int, @FieldMap requestBody: Map<String, String>): Call<ResponseBody>


        @FormUrlEncoded
        @POST("comments/{media_id}/{comment_id}/edit")
        fun editComment(@Path("media_id") mediaId: Int,
                        @Path("comment_id") commentId: Int,
                        @FieldMap requestBody : Map<String,String>): Call<ResponseBody>

        @FormUrlEncoded
        @POST("{value}/comments/")
        fun addMediaComment(@Path("value") value: Int, @FieldMap requestBody : Map<String,String>): Call<ResponseBody>


        @FormUrlEncoded
        @POST("comments/{media_id}/{comment_id}/delete")
        fun deleteComment(@Path("media_id") mediaId: Int,
                          @Path("comment_id") commentId: Int,
                          @FieldMap requestBody : Map<String,String>): Call<ResponseBody>


        /**
         * Differs from editComment and deleteComment only by having no trailing action segment, so
         * media 7 and comment 3 give comments/7/3.
         */
        @FormUrlEncoded
        @POST("comments/{mediaId}/{commentId}")
        fun replyToCommentById(
            @Path("mediaId") mediaId: Int,
            @Path("commentId") commentId: Int,
            @FieldMap requestBody: Map<String, String>
        ): Call<ResponseBody>
    }

    interface ExtraOtherService {


        @FormUrlEncoded
        @POST("reports/{value}")
        fun reportMedia(@Path("value") value: Int, @FieldMap requestBody: Map<String, String>): Call<ResponseBody>


        @FormUrlEncoded
        @POST("pages/{pageValue}/")
        fun fetchPage(@Path("pageValue") value: String, @FieldMap requestBody: Map<String, String>): Call<ResponseBody>


        @FormUrlEncoded
        @POST("config")
        fun fetchConfig(@FieldMap requestBody: Map<String, String>): Call<ResponseBody>


        @FormUrlEncoded
        @POST("update")
        fun checkUpdate(@FieldMap requestBody: Map<String, String>): Call<ResponseBody>
    }

    interface ExtraApiForMedia {


        /**
         * Both arguments fill path segments, so id 12 and mediaType m give downloads/12/m.
         */
        @FormUrlEncoded
        @POST("downloads/{value}/{media}")
        fun downloadMedia(
            @Path("value") value: Int,
            @Path("media") mediaType: String,
            @FieldMap requestBody: Map<String, String>
        ): Call<ResponseBody>


        @FormUrlEncoded
        @POST("likes/{value}")
        fun likeMedia(@Path("value") value: Int, @FieldMap requestBody: Map<String, String>): Call<ResponseBody>


        @FormUrlEncoded
        @POST("dislikes/{value}")
        fun dislikeMedia(@Path("value") value: Int, @FieldMap requestBody: Map<String, String>): Call<ResponseBody>


        @FormUrlEncoded
        @POST("views/{value}")
        fun viewMedia(@Path("value") value: Int, @FieldMap requestBody: Map<String, String>): Call<ResponseBody>
    }


    interface DownloadService

    interface UploadMediaService {


        /**
         * Every list element is added as its own part, so several files travel in one request next
         * to the text parts from the PartMap.
         */
        @Multipart
        @POST("contents/create")
        fun uploadMedia(@Part media: List<MultipartBody.Part>, @PartMap requestBody: Map<String, @JvmSuppressWildcards RequestBody>): Call<ResponseBody>
    }


    interface LanvovanMediaService {

        @FormUrlEncoded
        @POST("contents/{media_id}/delete")
        fun deleteMedia(@Path("media_id") mediaId: Int, @FieldMap requestBody: Map<String, String>): Call<ResponseBody>


        @FormUrlEncoded
        @POST("contents/")
        fun createMedia(@FieldMap requestBody: Map<String, String>): Call<ResponseBody>
    }

    interface InstallApi {


        @FormUrlEncoded
        @POST("install/")
        fun installApp(@FieldMap requestBody: Map<String, String>): Call<ResponseBody>
    }
}
