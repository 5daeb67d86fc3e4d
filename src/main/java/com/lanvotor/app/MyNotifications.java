/*
 * Holds string keys grouped by the service or screen their names refer to: LinkedIn, Facebook,
 * chat, backend, general UI and login provider. Every value except the last two equals its own
 * field name, so the keys are distinct and read the same in logs as in code. Most operations have
 * a Success and a Fail key side by side, so code handling one outcome can find the other next to
 * it.
 */
package com.lanvotor.app;

/**
 * Only constants, no instances or behaviour, so adding a key means adding a field whose value
 * matches its name.
 */
public final class MyNotifications {
	public static final String kLinkedInAuthenticationSuccess = "kLinkedInAuthenticationSuccess";
	public static final String kLinkedInAuthenticationFail = "kLinkedInAuthenticationFail";
	
	/**
	 * Renewal has its own pair, separate from the first authentication pair above.
	 */
	public static final String kLinkedInAuthenticationRenewalSuccess = "kLinkedInAuthenticationRenewalSuccess";
	public static final String kLinkedInAuthenticationRenewalFail = "kLinkedInAuthenticationRenewalFail";
	
	/**
	 * The basic profile has extra keys beyond the plain pair: a Picture success variant, and an
	 * Unauthorized fail that is distinct from the generic Fail.
	 */
	public static final String kLinkedInApiGetProfileBasicSuccess = "kLinkedInApiGetProfileBasicSuccess";
	public static final String kLinkedInApiGetProfileBasicSuccessPicture = "kLinkedInApiGetProfileBasicSuccessPicture";
	public static final String kLinkedInApiGetProfileBasicFail = "kLinkedInApiGetProfileBasicFail";
	public static final String kLinkedInApiGetProfileBasicFailUnauthorized = "kLinkedInApiGetProfileBasicFailUnauthorized";
	
	public static final String kLinkedInApiGetProfileConnectionsSuccess = "kLinkedInApiGetProfileConnectionsSuccess";
	public static final String kLinkedInApiGetProfileConnectionsFail = "kLinkedInApiGetProfileConnectionsFail";
	
	/**
	 * Picture URLs for connections get their own pair, apart from the connections pair.
	 */
	public static final String kLinkedInApiGetProfileConnectionsPictureURLsSuccess = "kLinkedInApiGetProfileConnectionsPictureURLsSuccess";
	public static final String kLinkedInApiGetProfileConnectionsPictureURLsFail = "kLinkedInApiGetProfileConnectionsPictureURLsFail";
	
	public static final String kLinkedInApiGetProfileGroupsSuccess = "kLinkedInApiGetProfileGroupsSuccess";
	public static final String kLinkedInApiGetProfileGroupsFail = "kLinkedInApiGetProfileGroupsFail";
	
	public static final String kLinkedInApiJoinGroupSuccess = "kLinkedInApiJoinGroupSuccess";
	public static final String kLinkedInApiJoinGroupFail = "kLinkedInApiJoinGroupFail";
	
	public static final String kFacebookAuthenticationSuccess = "kFacebookAuthenticationSuccess";
	public static final String kFacebookAuthenticationFail = "kFacebookAuthenticationFail";
	
	public static final String kFacebookApiGetProfileBasicSuccess = "kFacebookApiGetProfileBasicSuccess";
	public static final String kFacebookApiGetProfileBasicSuccessPicture = "kFacebookApiGetProfileBasicSuccessPicture";
	public static final String kFacebookApiGetProfileBasicFail = "kFacebookApiGetProfileBasicFail";
	
	/**
	 * The only Facebook key with no matching success key.
	 */
	public static final String kFacebookGenericError = "kFacebookGenericError"; 
	
	public static final String kFacebookSessionOpened = "kFacebookSessionOpened";
	public static final String kFacebookSessionClosed = "kFacebookSessionClosed";
	
	/**
	 * These chat keys are single events with no Success or Fail partners.
	 */
	public static final String kChatReceivedMessage = "kChatReceivedMessage";
	public static final String kChatUserOnlineInfoChanged = "kChatUserOnlineInfoChanged";
	public static final String kChatUsersListUpdateNeeded = "kChatUsersListUpdateNeeded";
	public static final String kChatPushNotificationNeedToHandleInApplication = "kChatPushNotificationNeedToHandleInApplication";
	public static final String kChatPushNotificationDidReceive = "kChatPushNotificationDidReceive";
	
	
	public static final String kBackendSessionEstablished = "kBackendSessionEstablished";
	public static final String kBackendSessionNotEstablished = "kBackendSessionNotEstablished";
	
	/**
	 * Besides Success and Fail, a recommendation download has Basic and Picture success variants.
	 */
	public static final String kBackendDownloadNextRecommendationSuccess = "kBackendDownloadNextRecommendationSuccess";
	public static final String kBackendDownloadNextRecommendationSuccessBasic = "kBackendDownloadNextRecommendationSuccessBasic";
	public static final String kBackendDownloadNextRecommendationSuccessPicture = "kBackendDownloadNextRecommendationSuccessPicture";
	public static final String kBackendDownloadNextRecommendationFail = "kBackendDownloadNextRecommendationFail";
	/**
	 * Two further outcomes beside success and failure, named for an exhausted source and a full
	 * buffer.
	 */
	public static final String kBackendNoMoreRecommendations = "kBackendNoMoreRecommendations";
	public static final String kBackendRecommendationsBufferFull = "kBackendRecommendationsBufferFull";
	
	public static final String kBackendSendMatchRequestComplete = "kBackendSendMatchRequestComplete";
	
	public static final String kBackendServerConnectionError = "kBackendServerConnectionError";
	
	/**
	 * The login keys include a separate existing-user variant of the not-logged-in case.
	 */
	public static final String kBackendUserLoggedIn = "kBackendUserLoggedIn";
	public static final String kBackendUserLoggedInToChat = "kBackendUserLoggedInToChat";
	public static final String kBackendUserNotLoggedIn = "kBackendUserNotLoggedIn";
	public static final String kBackendUserNotLoggedInExistingUser = "kBackendUserNotLoggedInExistingUser";
	
	public static final String kBackendUserUniqueIdUpdateSuccess = "kBackendUserUniqueIdUpdateSuccess";
	public static final String kBackendUserUniqueIdUpdateFailed = "kBackendUserUniqueIdUpdateFailed";
	
	/**
	 * Each invitation-code operation (store, check, update with user, cancel) uses a Success and
	 * Failed pair; these use "Failed" where most other keys use "Fail".
	 */
	public static final String kBackendInvitationOnlyStoreNewCodeSuccess = "kBackendInvitationOnlyStoreNewCodeSuccess";
	public static final String kBackendInvitationOnlyStoreNewCodeFailed = "kBackendInvitationOnlyStoreNewCodeFailed";
	
	public static final String kBackendInvitationOnlyIsInvitedWithCodeSuccess = "kBackendInvitationOnlyIsInvitedWithCodeSuccess";
	public static final String kBackendInvitationOnlyIsInvitedWithCodeFailed = "kBackendInvitationOnlyIsInvitedWithCodeFailed";
	
	public static final String kBackendInvitationOnlyUpdateCodeWithUserSuccess = "kBackendInvitationOnlyUpdateCodeWithUserSuccess";
	public static final String kBackendInvitationOnlyUpdateCodeWithUserFailed = "kBackendInvitationOnlyUpdateCodeWithUserFailed";
	
	public static final String kBackendInvitationOnlyCancelCodeSuccess = "kBackendInvitationOnlyCancelCodeSuccess";
	public static final String kBackendInvitationOnlyCancelCodeFailed = "kBackendInvitationOnlyCancelCodeFailed";
	
	public static final String kBackendNewUserCreatedSuccess = "kBackendNewUserCreatedSuccess";
	public static final String kBackendNewUserCreatedFail = "kBackendNewUserCreatedFail";
	
	public static final String kBackendUpdateUserSuccess = "kBackendUpdateUserSuccess";
	public static final String kBackendUpdateUserFail = "kBackendUpdateUserFail";
	
	public static final String kBackendUpdateUserActionsSuccess = "kBackendUpdateUserActionsSuccess";
	public static final String kBackendUpdateUserActionsFail = "kBackendUpdateUserActionsFail";
	
	public static final String kBackendUpdateUserConnectionsSuccess = "kBackendUpdateUserConnectionsSuccess";
	public static final String kBackendUpdateUserConnectionsFail = "kBackendUpdateUserConnectionsFail";
	
	public static final String kBackendUpdateUserPictureSuccess = "kBackendUpdateUserPictureSuccess";
	public static final String kBackendUpdateUserPictureFail = "kBackendUpdateUserPictureFail";

	public static final String kBackendRemoveUserDataSuccess = "kBackendRemoveUserDataSuccess";
	public static final String kBackendRemoveUserDataFail = "kBackendRemoveUserDataFail";
	
	public static final String kBackendDeleteUserAccountSuccess = "kBackendDeleteUserAccountSuccess";
	public static final String kBackendDeleteUserAccountFail = "kBackendDeleteUserAccountFail";
	
	public static final String kBackendDownloadGroupsSuccess = "kBackendDownloadGroupsSuccess";
	public static final String kBackendDownloadGroupsFail = "kBackendDownloadGroupsFail";
	
	/**
	 * A single key with no pair.
	 */
	public static final String kBackendNoUser = "kBackendNoUser";
	
	public static final String kBackendUploadCurrentLocationSuccess = "kBackendUploadCurrentLocationSuccess";
	public static final String kBackendUploadCurrentLocationFail = "kBackendUploadCurrentLocationFail";
	
	public static final String kBackendIncrementProfileStatisticsSuccess = "kBackendIncrementProfileStatisticsSuccess";
	public static final String kBackendIncrementProfileStatisticsFail = "kBackendIncrementProfileStatisticsFail";
	
	/**
	 * Keys named for the LinkedIn login view, kept apart from the LinkedIn API keys at the top.
	 */
	public static final String kLinkedInLoginViewAllowUserToLogin = "kLinkedInLoginViewAllowUserToLogin";
	public static final String kLinkedInLoginViewAllowRenewAuthentication = "kLinkedInLoginViewAllowRenewAuthentication";
	
	public static final String kLinkedInLoginViewDidFinish = "kLinkedInLoginViewDidFinish";
	
	/**
	 * General keys, not tied to one service.
	 */
	public static final String kGenUpdateUI = "kGenUpdateUI";
	public static final String kGenLogOut = "kGenLogOut";
	
	public static final String kGenCloseIntroductionScreen = "kGenCloseIntroductionScreen";
	public static final String kGenCloseSplashScreen = "kGenCloseSplashScreen";
	
	/**
	 * Provider keys whose values also equal their names.
	 */
	public static final String kProviderLinkedIn = "kProviderLinkedIn";
	public static final String kProviderFacebook = "kProviderFacebook";
	
	/**
	 * These two values differ from their field names, so renaming a field does not change the
	 * string it carries.
	 */
	public static final String kGenTagForTalent = "TALENT";
	public static final String kGenTagForEntrepreneur = "ENTREPRENEUR";
}
