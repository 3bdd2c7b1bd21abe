/*
 * JPA entity for one referral: its number, payment authority code and status as strings, two
 * dates, and the patient it belongs to. It has only getters, so its fields must be filled
 * reflectively, as JPA does.
 */
package gov.va.ccrs.entities.ccra;

import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A community care referral of a CCRA export.
 */
@Entity
public class Referral {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String referralNumber;

	private String paymentAuthorityCode;

	private String referralStatus;

	/**
	 * TemporalType.DATE maps to a SQL DATE, so any time of day on these Date values is not kept in
	 * the column.
	 */
	@Temporal(TemporalType.DATE)
	private Date referralDate;

	@Temporal(TemporalType.DATE)
	private Date referralExpirationDate;

	/**
	 * Cascade ALL applies persist, merge, remove, refresh and detach of a referral to its patient
	 * as well, so a new Patient is saved along with its referral; many referrals may share one
	 * patient.
	 */
	@ManyToOne(cascade = CascadeType.ALL)
	private Patient patient;

	public String getReferralNumber() {
		return referralNumber;
	}

	public String getPaymentAuthorityCode() {
		return paymentAuthorityCode;
	}

	public String getReferralStatus() {
		return referralStatus;
	}

	public Date getReferralDate() {
		return referralDate;
	}

	public Date getReferralExpirationDate() {
		return referralExpirationDate;
	}

	public Patient getPatient() {
		return patient;
	}

	@Override
	public String toString() {
		return "Referral [referralNumber=" + referralNumber + ", paymentAuthorityCode=" + paymentAuthorityCode
				+ ", referralStatus=" + referralStatus + ", referralDate=" + referralDate
				+ ", referralExpirationDate=" + referralExpirationDate + ", patient=" + patient + "]";
	}
}
