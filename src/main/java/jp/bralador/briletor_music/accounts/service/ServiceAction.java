package jp.bralador.briletor_music.accounts.service;

/**
 * Names the request a service call performs. Declaration order sets each constant's ordinal, so
 * inserting a constant in the middle shifts every later value. Add new constants at the end if
 * ordinals are stored or compared anywhere.
 */
public enum ServiceAction {
	// empty action
	ActionNone,
	// search by title
	ActionSearchByTitle,
	// search by artist
	ActionSearchByArtist,
	// search by album
	ActionSearchByAlbum,
	// search by all
	ActionSearchSingleByAll,
	// search album by GDO
	ActionSearchByGDOAlbum,
	// search single from album by GDO
	ActionSearchSingleByGDOAlbum,
	// search track by GDO
	ActionSearchSingleByGDOTrack,
	// search lyric from service
	ActionSearchLyric,
	// search youtube
	ActionSearchYoutube,
	// get the log ranking
	ActionGetLogRanking,
	// get the tag ranking
	ActionGetTagRanking,
	// get the video ranking
	ActionGetVideoRanking,
	// get the list song by tag
	ActionGetListSongByTag,
	// get the last user
	ActionGetLastUser,
	// post a tag
	ActionTag,
	// get the music friend
	ActionGetMusicFriend,
	// get the tour event
	ActionGetTourEvent,
	// get the similar artistg
	ActionGetSimilarArtist,
	// get the list lyric of a song
	ActionSearchListLyric,
	// select a lyric
	ActionSelectLyric,
	// get a bio of a artist
	ActionGetBio,
	// get a review of a song
	ActionGetReview,
	// get avatar path
	ActionGetAvatarPath,
	// get list template for avatar
	ActionGetTemplate,
	// get itunes preview link for a song
	ActionGetPreviewLinkItune,
	// submit user feedback
	ActionSubmitFeedback,
	// delete avatar
	ActionDeleteAvatar,
	// set a avatar to active
	ActionSetActiveAvatar,
	// upload avatar
	ActionUploadAvatar,
	// get default avatar
	ActionGetDefaultAvatar,
	// get image at slot
	ActionGetImageAtSlot,
	// share via briletor
	ActionShareViaBriletor,
	// write a log
	ActionWriteLog,
	// get member's information
	ActionGetMemInfo,
	// update member's information
	ActionUpdateMemInfo,
	// get list position
	ActionGetListPosition,
	// login
	ActionLogin,
	// logout
	ActionLogout,
	// reset password
	ActionResetPassword,
	// register new account
	ActionRegister,
	// get user profile
	ActionGetProfile,
	// get user real profile infomation
	ActionGetRealProfile,
	// get user virtual profile infomation
	ActionGetVirtualProfile,
	// upload virtual avatar
	ActionUploadVirtualAvatar,
	// upload real avatar
	ActionUploadRealAvatar,
	// get followings
	ActionGetFollowings,
	// get followers
	ActionGetFollowers,
	//get list country
	ActionGetListCountry,
	//virtual upload and set active avatar
	ActionUploadAndSetVirtualAvatar,
	//get list gmail friend
	ActionGetListGmailFriend,
	//get facebook profile
	ActionGetFacebookProfile,
	//check facebook id
	ActionCheckFacebookId,
	//login facebook
	ActionLoginWithFacebook,
	//get type of adsence
	ActionGetAdsenceType,
	ActionGetTicket,
	ActionIncreaseTicket,
	ActionDecreaseTicket,
	ActionSetTicket,
	ActionPostGPS,
	//get list country ratings
	ActionGetCountryListRanking,
	ActionBumpCheckReady,
	ActionBump,
	ActionBumpWaiting,
	ActionBumpConnect,
	ActionBumpDeny,
	ActionBumpMatch,
	ActionGetCountNewNotification,
	ActionCheckLoginFP,
	ActionRegisterFromFeaturePhone,
	ActionCheckEmailExisted,
	ActionUploadAndSetRealAvatar,
	//get reminder time
	ActionGetTimeReminder,
	// get the last user
	ActionNewGetLastUser,
	
	//get link youtube
	ActionGetLinkYoutube,
	//get feedback count
	ActionGetFeedBackCount,
	//get Briletor apps
	ActionGetBriletorApp,
	//check docomo
	ActionCheckDocomo,
}
