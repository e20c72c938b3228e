/*
 * Declares the Retrofit HTTP endpoints the app calls, each a suspend function whose annotations
 * build the request from a relative path resolved against the client's base URL, path and query
 * values, JSON bodies, headers and multipart parts. Return types decide error handling: a decoded
 * model or list throws on a non-2xx status, while Response leaves the status for the caller to
 * check. Many calls decode into ApiEnvelope, whose isSuccess check comes after decoding, so a 200
 * reply can still report failure.
 */
package uk.co.dorvevan.cis.cis.next.data.network

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import uk.co.dorvevan.cis.cis.next.data.model.AssetCheckInOutRequest
import uk.co.dorvevan.cis.cis.next.data.model.AssetFindRequest
import uk.co.dorvevan.cis.cis.next.data.model.CovidBatchCompleteRequestDto
import uk.co.dorvevan.cis.cis.next.data.model.CovidBatchDetailResponse
import uk.co.dorvevan.cis.cis.next.data.model.CovidBatchListResponse
import uk.co.dorvevan.cis.cis.next.data.model.CovidCompletionAnswersResponse
import uk.co.dorvevan.cis.cis.next.data.model.CovidNextQuestionRequestDto
import uk.co.dorvevan.cis.cis.next.data.model.CovidPreviousQuestionRequestDto
import uk.co.dorvevan.cis.cis.next.data.model.CovidQuestionEnvelope
import uk.co.dorvevan.cis.cis.next.data.model.DeregisterPatrolDutyDeviceTokenV2Request
import uk.co.dorvevan.cis.cis.next.data.model.DutyManagerSaveRequest
import uk.co.dorvevan.cis.cis.next.data.model.IncidentV2ApiResult
import uk.co.dorvevan.cis.cis.next.data.model.IncidentV2SaveLogRequest
import uk.co.dorvevan.cis.cis.next.data.model.IncidentV2SubmitRequest
import uk.co.dorvevan.cis.cis.next.data.model.LoginRequest
import uk.co.dorvevan.cis.cis.next.data.model.LoginV2Request
import uk.co.dorvevan.cis.cis.next.data.model.OfficerFindByPinRequest
import uk.co.dorvevan.cis.cis.next.data.model.OfficerVerifyRequest
import uk.co.dorvevan.cis.cis.next.data.model.PatrolAddTagRequest
import uk.co.dorvevan.cis.cis.next.data.model.PatrolAddTagV2Request
import uk.co.dorvevan.cis.cis.next.data.model.PatrolCloseRequest
import uk.co.dorvevan.cis.cis.next.data.model.PatrolCloseV2Request
import uk.co.dorvevan.cis.cis.next.data.model.PatrolDutyNotificationHistoryDto
import uk.co.dorvevan.cis.cis.next.data.model.PatrolDutyOccurrenceDto
import uk.co.dorvevan.cis.cis.next.data.model.PatrolGpsSubmitRequest
import uk.co.dorvevan.cis.cis.next.data.model.PatrolGpsSubmitV2Request
import uk.co.dorvevan.cis.cis.next.data.model.PatrolListBySiteRequest
import uk.co.dorvevan.cis.cis.next.data.model.PatrolListBySiteV2Request
import uk.co.dorvevan.cis.cis.next.data.model.PatrolScanSubmitRequest
import uk.co.dorvevan.cis.cis.next.data.model.PatrolScanSubmitV2Request
import uk.co.dorvevan.cis.cis.next.data.model.RegisterPatrolDutyDeviceTokenV2Request
import uk.co.dorvevan.cis.cis.next.data.model.SiteFormApiResult
import uk.co.dorvevan.cis.cis.next.data.model.SiteFormDetailDto
import uk.co.dorvevan.cis.cis.next.data.model.SiteFormListItemDto
import uk.co.dorvevan.cis.cis.next.data.model.SiteFormResponseDetailDto
import uk.co.dorvevan.cis.cis.next.data.model.SiteFormResponseFullDetailDto
import uk.co.dorvevan.cis.cis.next.data.model.SubmitSiteFormResponseRequestDto
import uk.co.dorvevan.cis.cis.next.data.model.SupportTicketRequest
import uk.co.dorvevan.cis.cis.next.data.model.SupportTicketResponse
import uk.co.dorvevan.cis.cis.next.data.model.UpcomingPatrolDutyDto
import uk.co.dorvevan.cis.cis.next.data.model.UpsertAssetRequest

/**
 * Retrofit's proxy implements every method, so each needs an HTTP method annotation and every
 * parameter a binding annotation, or Retrofit rejects the method when it is first called.
 */
interface ApiService {
    /**
     * Returns ApiEnvelope rather than Response, so an HTTP error surfaces as an exception, while a
     * refusal the server reports in the result field reads as isSuccess false.
     */
    @POST("api/app/login")
    suspend fun login(@Body request: LoginRequest): ApiEnvelope

    @POST("api/app/v2/login")
    suspend fun loginV2(@Body request: LoginV2Request): ApiEnvelope

    @GET("api/app/list/site")
    @Suppress("unused")
    suspend fun listSites(): ApiEnvelope

    @GET("api/app/v2/list/site")
    suspend fun listSitesV2(): ApiEnvelope

    /**
     * userId fills the {userId} segment, so listAccessibleSites(42) requests
     * api/app/list/site/mine/42.
     */
    @GET("api/app/list/site/mine/{userId}")
    @Suppress("unused")
    suspend fun listAccessibleSites(@Path("userId") userId: Int): ApiEnvelope

    @GET("api/app/v2/list/site/mine")
    suspend fun listAccessibleSitesV2(): ApiEnvelope

    @GET("api/app/list/branch")
    @Suppress("unused") suspend fun listBranches(): ApiEnvelope

    @GET("api/app/v2/list/branch")
    @Suppress("unused") suspend fun listBranchesV2(): ApiEnvelope

    @GET("api/app/list/question")
    @Suppress("unused") suspend fun listDutyManagerQuestions(): ApiEnvelope

    @GET("api/app/list/questionv2/{siteId}")
    @Suppress("unused") suspend fun listDutyManagerQuestionsV2(
        @Path("siteId") siteId: Int
    ): ApiEnvelope

    @POST("api/app/v2/save/dutymanagerlog")
    @Suppress("unused") suspend fun saveDutyManagerLog(
        @Body request: DutyManagerSaveRequest
    ): ApiEnvelope

    /**
     * Takes the same DutyManagerSaveRequest as saveDutyManagerLog; only the path differs, so
     * choosing between them changes only which server handler receives the log.
     */
    @POST("api/app/v2/save/dutymanagerlog/v2")
    suspend fun saveDutyManagerLogV2(
        @Body request: DutyManagerSaveRequest
    ): ApiEnvelope

    /**
     * The file part has no name in the annotation, so it must carry its own form name, as one
     * built with MultipartBody.Part.createFormData does; logId 1234 gives
     * api/app/v2/upload/dutymanagerlog/v2/1234.
     */
    @Multipart
    @POST("api/app/v2/upload/dutymanagerlog/v2/{logId}")
    suspend fun uploadDutyManagerLogFileV2(
        @Path("logId") logId: Long,
        @Part file: MultipartBody.Part
    ): UploadResponse

    @Multipart
    @POST("api/app/v2/upload/dutymanagerlog/{logId}")
    @Suppress("unused") suspend fun uploadDutyManagerLogFile(
        @Path("logId") logId: Long,
        @Part file: MultipartBody.Part
    ): UploadResponse

    @POST("api/app/incidentv2/log/save")
    @Suppress("unused") suspend fun saveIncidentV2Log(
        @Body request: IncidentV2SaveLogRequest
    ): IncidentV2ApiResult

    @GET("api/app/incidentv2/question/next/{id}")
    @Suppress("unused") suspend fun getNextIncidentV2Question(
        @Path("id") id: Long
    ): IncidentV2ApiResult

    @GET("api/app/incidentv2/log/lastquestion/delete/{id}")
    @Suppress("unused") suspend fun deleteIncidentV2LastAnswer(
        @Path("id") reportQuestionId: Long
    ): IncidentV2ApiResult

    @POST("api/app/incidentv2/log/submit")
    @Suppress("unused") suspend fun submitIncidentV2Log(
        @Body request: IncidentV2SubmitRequest
    ): IncidentV2ApiResult

    @Multipart
    @POST("api/app/incidentv2/log/upload")
    @Suppress("unused") suspend fun uploadIncidentV2LogFile(
        @Part("ID") id: RequestBody,
        @Part file: MultipartBody.Part
    ): Response<ResponseBody>

    @GET("api/app/list/assetmanager")
    @Suppress("unused") suspend fun listAssets(): ApiEnvelope

    @GET("api/app/list/assetmanager/type")
    @Suppress("unused") suspend fun listAssetTypes(): ApiEnvelope

    @GET("api/app/list/assetmanager/suppliers")
    @Suppress("unused") suspend fun listAssetSuppliers(): ApiEnvelope

    @POST("api/app/get/assetmanager")
    @Suppress("unused") suspend fun findAsset(@Body request: AssetFindRequest): ApiEnvelope

    @POST("api/app/insert/assetmanager")
    @Suppress("unused") suspend fun saveAsset(@Body request: UpsertAssetRequest): ApiEnvelope

    @Multipart
    @POST("api/save/asset/upload")
    @Suppress("unused") suspend fun uploadAssetPhoto(
        @Part("ID") id: RequestBody,
        @Part file: MultipartBody.Part
    ): Response<ResponseBody>

    @POST("api/app/checkinout/assetmanager")
    @Suppress("unused") suspend fun checkInOutAsset(
        @Body request: AssetCheckInOutRequest
    ): ApiEnvelope

    @Multipart
    @POST("api/checkinout/asset/upload")
    @Suppress("unused") suspend fun uploadAssetCheckInOutPhoto(
        @Part("ID") id: RequestBody,
        @Part file: MultipartBody.Part
    ): Response<ResponseBody>

    // Company form endpoints.
    @GET("api/covid/batch/list")
        suspend fun listCompanyForms(
        @Query("loginUserID") loginUserId: Int,
        @Query("draw") draw: Int,
        @Query("start") start: Int,
        @Query("length") length: Int,
        @Query("sortColumn") sortColumn: Int,
        @Query("sortDirection") sortDirection: String,
        @Query("title") title: String? = null
    ): CovidBatchListResponse

    @GET("api/covid/batch/get/{id}")
        suspend fun getCompanyFormDetail(
        @Path("id") id: Int
    ): CovidBatchDetailResponse

    @GET("api/covid/batch/answers")
    @Suppress("unused") suspend fun getCompanyFormAnswers(
        @Query("completionId") completionId: Int
    ): CovidCompletionAnswersResponse

    /**
     * The request DTO goes out as a JSON body through the client's converter; stepping forward and
     * back both decode into the same CovidQuestionEnvelope type.
     */
    @POST("api/covid/next/question/item/get")
        suspend fun getNextCompanyFormQuestion(
        @Body request: CovidNextQuestionRequestDto
    ): CovidQuestionEnvelope

    @POST("api/covid/previous/question/item/get")
    @Suppress("unused") suspend fun getPreviousCompanyFormQuestion(
        @Body request: CovidPreviousQuestionRequestDto
    ): CovidQuestionEnvelope

    @POST("api/covid/batch/complete")
        suspend fun completeCompanyForm(
        @Body request: CovidBatchCompleteRequestDto
    ): CovidQuestionEnvelope

    /**
     * finaliseCompanyForm(4, 9) requests api/QuestionaireSurvey/Completed/4?answerHeaderID=9, with
     * the path's casing sent exactly as written; the Response return leaves status checking to the
     * caller.
     */
    @GET("api/QuestionaireSurvey/Completed/{formId}")
        suspend fun finaliseCompanyForm(
        @Path("formId") formId: Int,
        @Query("answerHeaderID") answerHeaderId: Int
    ): Response<ResponseBody>

    // Site form endpoints (list/detail/respond/media).
    @GET("api/siteforms/list")
    suspend fun listSiteForms(
        @Query("title") title: String? = null,
        @Query("start") start: Int,
        @Query("length") length: Int
    ): SiteFormApiResult<List<SiteFormListItemDto>>

    /**
     * Retrofit hands the converter the full parameterised return type, so the payload's type comes
     * from the type argument given here.
     */
    @GET("api/siteforms/{id}")
    suspend fun getSiteForm(@Path("id") id: Int): SiteFormApiResult<SiteFormDetailDto>

    /**
     * The form id goes in the path and the answers in the JSON body, so submitSiteFormResponse(6,
     * dto) posts dto to api/siteforms/6/respond.
     */
    @POST("api/siteforms/{id}/respond")
    suspend fun submitSiteFormResponse(
        @Path("id") id: Int,
        @Body request: SubmitSiteFormResponseRequestDto
    ): SiteFormApiResult<SiteFormResponseDetailDto>

    @GET("api/siteforms/responses/{responseId}/mine")
    suspend fun getMySiteFormResponse(
        @Path("responseId") responseId: Int
    ): SiteFormApiResult<SiteFormResponseFullDetailDto>

    @Streaming
    @GET("api/siteforms/responses/{responseId}/answers/{answerId}/media/{kind}")
    suspend fun getSiteFormAnswerMedia(
        @Path("responseId") responseId: Int,
        @Path("answerId") answerId: Int,
        @Path("kind") kind: String
    ): Response<ResponseBody>

    /**
     * Streamed like getSiteFormAnswerMedia: formId 2 and questionId 5 request
     * api/siteforms/document/2/5, and the caller must consume and close the body.
     */
    @Streaming
    @GET("api/siteforms/document/{formId}/{questionId}")
    suspend fun downloadSiteFormDocument(
        @Path("formId") formId: Int,
        @Path("questionId") questionId: Int
    ): Response<ResponseBody>

    @GET("api/app/list/officer")
    @Suppress("unused") suspend fun listOfficers(): ApiEnvelope

    @GET("api/app/v2/list/officer")
    suspend fun listOfficersV2(): ApiEnvelope

    @POST("api/app/v2/officer/find")
    @Suppress("unused") suspend fun findOfficerByPin(
        @Body request: OfficerFindByPinRequest
    ): ApiEnvelope

    @POST("api/app/v2/patrol/officer/verify")
    suspend fun verifyOfficer(
        @Body request: OfficerVerifyRequest
    ): ApiEnvelope

    /**
     * siteId fills the path and userId the query, so getSnapPatrol(12, 7) requests
     * api/app/patrol/snap/12?userId=7.
     */
    @GET("api/app/patrol/snap/{siteId}")
    suspend fun getSnapPatrol(
        @Path("siteId") siteId: Int,
        @Query("userId") userId: Int
    ): ApiEnvelope

    /**
     * The officer session travels in the X-Officer-Session header instead of a userId query; a
     * null officerSession makes Retrofit leave the header out entirely.
     */
    @GET("api/app/v2/patrol/snap/{siteId}")
    suspend fun getSnapPatrolV2(
        @Path("siteId") siteId: Int,
        @Header("X-Officer-Session") officerSession: String?
    ): ApiEnvelope

    @POST("api/app/patrol/list/bysite")
    @Suppress("unused") suspend fun listPatrolsBySite(
        @Body request: PatrolListBySiteRequest
    ): ApiEnvelope

    @POST("api/app/v2/patrol/list/bysite")
    suspend fun listPatrolsBySiteV2(
        @Body request: PatrolListBySiteV2Request
    ): ApiEnvelope

    @POST("api/app/patrol/gps/submit")
    @Suppress("unused") suspend fun submitPatrolGps(
        @Body request: PatrolGpsSubmitRequest
    ): ApiEnvelope

    @POST("api/app/v2/patrol/gps/submit")
    suspend fun submitPatrolGpsV2(
        @Body request: PatrolGpsSubmitV2Request
    ): ApiEnvelope

    /**
     * tagId is a String path value that Retrofit URL-encodes, so a tag A/B is sent as A%2FB and
     * stays one segment; siteId goes in the query.
     */
    @GET("api/app/patrol/tag/lookup/{tagId}")
    suspend fun lookupPatrolTag(
        @Path("tagId") tagId: String,
        @Query("siteId") siteId: Int
    ): ApiEnvelope

    @POST("api/app/patrol/tag/add")
    suspend fun addPatrolTag(
        @Body request: PatrolAddTagRequest
    ): ApiEnvelope

    @POST("api/app/v2/patrol/tag/add")
    suspend fun addPatrolTagV2(
        @Body request: PatrolAddTagV2Request
    ): ApiEnvelope

    @POST("api/app/patrol/scan/submit")
    @Suppress("unused") suspend fun submitPatrolScan(
        @Body request: PatrolScanSubmitRequest
    ): ApiEnvelope

    @POST("api/app/v2/patrol/scan/submit")
    suspend fun submitPatrolScanV2(
        @Body request: PatrolScanSubmitV2Request
    ): ApiEnvelope

    @Multipart
    @POST("api/app/patrol/photo/upload/{patrolId}/{logId}")
    suspend fun uploadPatrolPhoto(
        @Path("patrolId") patrolId: Int,
        @Path("logId") logId: Long,
        @Part file: MultipartBody.Part
    ): UploadResponse

    /**
     * Unlike getSnapPatrolV2, officerSession is a non-null String here, so the X-Officer-Session
     * header is sent on every call.
     */
    @Multipart
    @POST("api/app/v2/patrol/photo/upload/{patrolId}/{logId}")
    suspend fun uploadPatrolPhotoV2(
        @Path("patrolId") patrolId: Int,
        @Path("logId") logId: Long,
        @Header("X-Officer-Session") officerSession: String,
        @Part file: MultipartBody.Part
    ): UploadResponse

    @POST("api/app/patrol/close")
    suspend fun closePatrol(
        @Body request: PatrolCloseRequest
    ): ApiEnvelope

    @POST("api/app/v2/patrol/close")
    suspend fun closePatrolV2(
        @Body request: PatrolCloseV2Request
    ): ApiEnvelope

    /**
     * Returns a raw Response, so the outcome of registration is read from the status code rather
     * than from a decoded body.
     */
    @POST("api/app/v2/patrolduty/device-token")
    suspend fun registerPatrolDutyDeviceToken(
        @Body request: RegisterPatrolDutyDeviceTokenV2Request
    ): Response<ResponseBody>

    /**
     * take defaults to 3 on the Kotlin side, so a call with no argument sends take=3; the reply is
     * a bare JSON array with no envelope, and a non-2xx status throws.
     */
    @GET("api/app/v2/patrolduty/upcoming")
    suspend fun getUpcomingPatrolDuties(
        @Query("take") take: Int = 3
    ): List<UpcomingPatrolDutyDto>

    /**
     * The Response wrapper keeps a non-2xx status from throwing: body() is then null and the error
     * payload sits in errorBody().
     */
    @GET("api/app/v2/patrolduty/occurrence/{occurrenceId}")
    @Suppress("unused") suspend fun getPatrolDutyOccurrenceForOfficer(
        @Path("occurrenceId") occurrenceId: Long
    ): Response<PatrolDutyOccurrenceDto>

    @GET("api/app/v2/patrolduty/notifications")
    @Suppress("unused") suspend fun getPatrolDutyNotificationHistory(
        @Query("days") days: Int = 7
    ): List<PatrolDutyNotificationHistoryDto>

    @POST("api/app/v2/patrolduty/device-token/deregister")
    suspend fun deregisterPatrolDutyDeviceToken(
        @Body request: DeregisterPatrolDutyDeviceTokenV2Request
    ): Response<ResponseBody>

    /**
     * Decodes straight into SupportTicketResponse instead of ApiEnvelope, so success is read from
     * that type rather than isSuccess, and HTTP errors throw.
     */
    @POST("api/app/support/ticket")
    suspend fun createSupportTicket(
        @Body request: SupportTicketRequest
    ): SupportTicketResponse
}
