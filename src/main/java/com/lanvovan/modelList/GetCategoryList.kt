/*
 * Loads the category list from the server and hands it to an ApiDelegate, with a Home category at
 * the front. fetchCategories answers at once from the held categories list when it is non-empty.
 * Otherwise it requests up to 2000 entries from page 1 with the session token. Each data element
 * becomes a CategoryModel by id and name, then the shared category field is inserted as Home when
 * contains does not find it. Bad or empty bodies report Const's noDataMessage, and transport
 * errors report errorRetryMessage.
 */
package com.lanvovan.modelList

import com.lanvovan.model.CategoryModel
import com.lanvovan.serviceHelper.ModelDelegate
import com.lanvovan.serviceHelper.ServiceHelper
import com.lanvovan.utils.Const
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException

class GetCategoryList {
    private var categories = ArrayList<CategoryModel>()

    fun getCategories(): ArrayList<CategoryModel> {
        return categories
    }

    fun fetchCategories(apiDelegate: ModelDelegate.ApiDelegate<CategoryModel>) {
        if (getCategories().size > 0) {
            apiDelegate.onSuccess(getCategories(), 0)
            return
        }
        val params = HashMap<String, String>()
        params["limit"] = "2000"
        params["page"] = "1"
        params["token"] = ServiceHelper?.getInstance()!!.show()
        ServiceHelper?.getInstance()!!.retrofit.create(ServiceHelper.CategoryService::class.java)
            .fetchCategories(params).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    var resData = ""
                    try {
                        try {
                            resData = response.body()!!.string()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        if (resData != null) {
                            val jsonObject = JSONObject(resData)
                            // A response without a data key reports noDataMessage. If data is
                            // present but not an array, optJSONArray returns null,
                            // dataArray.length() throws, and the outer catch reports the same
                            // message.
                            if (jsonObject.has("data")) {
                                val dataArray =
                                    jsonObject.optJSONArray("data")
                                val categoryModelList = ArrayList<CategoryModel>()
                                for (i in 0 until dataArray.length()) {
                                    // A bad element is skipped on its own rather than failing the
                                    // list. optJSONObject returns null for a non-object, the next
                                    // call throws, and this catch moves on to the next index.
                                    try {
                                        val category = CategoryModel()
                                        category.setId(dataArray.optJSONObject(i).optInt("id"))
                                        category.setName(
                                            dataArray.optJSONObject(i).optString(
                                                "name"
                                            )
                                        )
                                        categoryModelList.add(category)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                                // Put the "Home" entry first when the server list lacks it
                                if (!categoryModelList.contains(this@GetCategoryList.category)) {
                                    // Inside this callback, category outside the loop means the
                                    // class field, so both lines change the same shared object. It
                                    // then goes to index 0 with homeCategoryId and the name Home.
                                    this@GetCategoryList.category.setId(Const?.getInstance()!!.homeCategoryId)
                                    category.name = "Home"
                                    categoryModelList.add(
                                        0,
                                        category
                                    )
                                }
                                apiDelegate.onSuccess(categoryModelList, 0)
                            } else apiDelegate.onError(Const?.getInstance()!!.noDataMessage)
                        } else {
                            apiDelegate.onError(Const?.getInstance()!!.noDataMessage)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        apiDelegate.onError(Const?.getInstance()!!.noDataMessage)
                    }
                }

                override fun onFailure(
                    call: Call<ResponseBody>,
                    t: Throwable
                ) {
                    apiDelegate.onError(Const?.getInstance()!!.errorRetryMessage)
                }
            })
    }

    /**
     * The Home entry. The same object is reused by each fetch that adds Home to its list.
     */
    val category: CategoryModel = CategoryModel()

    companion object {
        @Volatile
        private var INSTANCE: GetCategoryList? = null
        // Unlike ExtraApiList, instance here passes on the nullable getter as is, so callers get a
        // nullable type even though the getter always creates an instance.
        val instance get() = orCreateInstance

        /*
         *Return the shared instance, creating it on first use.
         */
        val orCreateInstance: GetCategoryList?
            get() {
                if (INSTANCE == null) {
                    synchronized(GetCategoryList::class.java) {
                        if (INSTANCE == null) INSTANCE = GetCategoryList()
                    }
                }
                return INSTANCE
            }
    }
}
