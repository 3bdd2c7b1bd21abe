/*
 * Gson deserializer that turns one JSON object into a CCRAJSon by handing each element of its
 * "Referrals" array back to the Gson context as a Referral.
 */
package gov.va.ccrs.typeAdapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;

import gov.va.ccrs.entities.ccra.Referral;
import gov.va.ccrs.entities.custom.CCRAJSon;

import java.lang.reflect.Type;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads one object of a CCRA JSON file: the referrals of its "Referrals" array.
 */
public class CCRAJSonTypeAdapter implements JsonDeserializer<CCRAJSon> {

	@Override
	public CCRAJSon deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
		// Input that is not an object, such as an array, is rejected instead of being read as
		// empty.
		if (!json.isJsonObject()) {
			throw new JsonSyntaxException("A CCRA JSON object was expected: " + json);
		}
		// LinkedHashSet keeps array order; Referral has no equals, so every element is kept as its
		// own entry.
		Set<Referral> referrals = new LinkedHashSet<Referral>();
		JsonElement referralArray = json.getAsJsonObject().get("Referrals");
		// A missing or non-array "Referrals" member gives an empty set; the key match is
		// case-sensitive.
		if (referralArray != null && referralArray.isJsonArray()) {
			for (JsonElement element : referralArray.getAsJsonArray()) {
				referrals.add((Referral) context.deserialize(element, Referral.class));
			}
		}
		return new CCRAJSon(referrals);
	}
}
