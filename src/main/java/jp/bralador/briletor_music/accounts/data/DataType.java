/*
 * Two format values, XML and JSON, with no other members.
 */
package jp.bralador.briletor_music.accounts.data;

public enum DataType {
  XML,
  JSON;

}
