/*
 * Plain holder for the virtual profile fields that ShakeDataParser.getShakeInfo copies from the
 * virtual_profile JSON object: small and big picture, nickname, gender and virtual id, all kept as
 * received strings.
 */
package com.briletor.dt.shake.data;

public class BumpProfileInfo {
		/**
		 * Each field stays null until its setter runs, and no default is filled in.
		 */
		private String _picture;
		private String _pictureBig;
		private String _nickName;
		private String _gender;
		private String _virtualId;
		
		public void setPicture(String picture){
			_picture = picture;
		}
		
		public String getPicture(){
			return _picture;
		}

		public void setGender(String gender){
			_gender = gender;
		}
		
		public String getGender(){
			return _gender;
		}

		public void setVirtualId(String virtualId){
			_virtualId = virtualId;
		}
		
		public String getVirtualId(){
			return _virtualId;
		}

		public void setPictureBig(String picture){
			_pictureBig = picture;
		}
		
		public String getPictureBig(){
			return _pictureBig;
		}
		public void setNickName(String nickName){
			_nickName = nickName;
		}
		
		public String getNickName(){
			return _nickName;
		}
}
