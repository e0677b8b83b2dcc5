package jp.bralador.briletor_music.accounts.data;

/**
 * A country: its ISO code and its name.
 */
public class Country {

  private String _id;
  private String _name;

  public Country(String id, String name) {
    _id = id;
    _name = name;
  }

  public String getId() {
    return _id;
  }

  public String getName() {
    return _name;
  }
}
