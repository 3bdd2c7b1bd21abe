package gov.va.ccrs.entities.custom;

import gov.va.ccrs.entities.ccra.Referral;

import java.util.Set;

/**
 * One object of an exported CCRA JSON file.
 */
public class CCRAJSon {

	private Set<Referral> referrals;

	public CCRAJSon(Set<Referral> referrals) {
		this.referrals = referrals;
	}

	public Set<Referral> getReferrals() {
		return referrals;
	}
}
