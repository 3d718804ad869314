package crypto;

import com.nimbusds.srp6.XRoutineWithUserIdentity;

/** SRP x = H(s | H(I | ":" | P)), the form pair-setup uses. */
public class SrpHashFunction extends XRoutineWithUserIdentity {
}
