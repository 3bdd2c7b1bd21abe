/*
 * JPA entity that keeps a patient's icn under an id the database generates on insert; only icn can
 * be read, and toString prints only it.
 */
package gov.va.ccrs.entities.ccra;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A patient that referrals are made for.
 */
@Entity
public class Patient {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String icn;

	public String getIcn() {
		return icn;
	}

	@Override
	public String toString() {
		return "Patient [icn=" + icn + "]";
	}
}
