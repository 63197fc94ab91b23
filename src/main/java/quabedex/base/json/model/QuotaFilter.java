package quabedex.base.json.model;

import java.util.List;

/**
 * One entry of quotafilter.json: the quotas a user token may see.
 */
public class QuotaFilter {
  private String token;
  private List<String> quotas;

  public final String getToken() {
    return token;
  }

  public final List<String> getQuotas() {
    // Returns the held list itself, not a copy.
    return quotas;
  }
}
