/*
 * Captures the generic type List<QuotaFilter> so that Gson can deserialize quotafilter.json into
 * typed filters.
 */
package quabedex.base;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import quabedex.base.json.model.QuotaFilter;

final class QuotaFilterListType extends TypeToken<List<QuotaFilter>> {}
