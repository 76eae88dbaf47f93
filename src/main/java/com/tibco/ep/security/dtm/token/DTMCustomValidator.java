package com.tibco.ep.security.dtm.token;

import com.tibco.ep.security.dtm.DTMMessageBundle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.JwtContext;
import org.jose4j.jwt.consumer.Validator;

/**
 * This class contains the DTM-specific JWT validation logic.
 * The method will be used as the call back validation method
 * when the JSON Web Token is validated by the
 * {@link org.jose4j.jwt.consumer.JwtConsumer}.
 *
 */
class DTMCustomValidator implements Validator {

    private final String m_nodeName;
    private final String[] m_audienceList;

    /**
     * The node name must contain a dot that is neither first nor last, e.g. "a.b". With assertions
     * off, a name with no dot fails with StringIndexOutOfBoundsException in
     * buildAllowedAudienceList.
     */
    DTMCustomValidator(String nodeName) {
        m_nodeName = nodeName;
        int lastDotIndex = m_nodeName.lastIndexOf(".");
        assert (lastDotIndex > 0) : m_nodeName;
        assert (lastDotIndex < m_nodeName.length() - 1) : m_nodeName;
        m_audienceList = buildAllowedAudienceList();
    }

    /**
     * This method is used to retrieve list of allowed audiences contained in a
     * token. For example, for the node name a.b.c the resulting list would be
     * {a.b.c, .b.c, .c, c}
     *
     * @return allowed audience list
     */
    private String[] buildAllowedAudienceList() {
        // Walks the name one segment at a time. For "a.b.c" it adds "a.b.c", ".b.c" and ".c", then
        // "c" once no dot is left.
        List<String> audienceList = new ArrayList<>();
        audienceList.add(m_nodeName); //adding node name to list
        int dotIndex = m_nodeName.indexOf(".");
        assert (dotIndex > 0) : m_nodeName;
        String nodeGroup = m_nodeName.substring(dotIndex);
        while (true) {
            assert (nodeGroup.startsWith("."));
            audienceList.add(nodeGroup);
            nodeGroup = nodeGroup.substring(1);
            dotIndex = nodeGroup.indexOf(".");
            if (dotIndex < 0) {
                audienceList.add(nodeGroup);
                break;
            }
            nodeGroup = nodeGroup.substring(dotIndex);
        } //adding all groups
        return audienceList.toArray(new String[0]);
    }

    /**
     * used in the JWT consumer builder
     *
     * @return allowed audiences
     */
    String[] getAllowedAudienceList() { return m_audienceList; }

    /**
     * Returning null tells jose4j the claims passed, and any failure is raised as
     * MalformedClaimException. A missing subject or JWT ID is reported like an empty one, but a
     * missing issuer gets its own message.
     */
    @Override
    public String validate(final JwtContext jwtContext) throws MalformedClaimException {

        JwtClaims claims = jwtContext.getJwtClaims();
        String subject = "";
        if (claims.hasClaim("sub")) {
            subject = claims.getSubject();
        }
        if (subject.length() == 0) {
            throwEmptyClaim(JWTHelper.SUBJECT_CLAIM_DESCRIPTION, "sub");
        }

        if (claims.hasClaim("iss")) {
            if (claims.getClaimValueAsString("iss").length() == 0) {
                throwEmptyClaim(JWTHelper.ISSUER_CLAIM_DESCRIPTION, "iss");
            }
        }
        else {
            String message = MessageFormat.format(DTMMessageBundle.TOKEN_MISSING_HEADER_ERROR, JWTHelper.ISSUER_CLAIM_DESCRIPTION,
                    "iss");
            throw new MalformedClaimException(message);
        }

        String tokenId = "";
        if (claims.hasClaim("jti")) {
            tokenId = claims.getClaimValueAsString("jti");
        }
        if (tokenId.length() == 0) { throwEmptyClaim(JWTHelper.TOKEN_ID_CLAIM_DESCRIPTION, "jti"); }

        return null;
    }

    private void throwEmptyClaim(final String claimDescription, final String claimName) throws MalformedClaimException {
        String message = MessageFormat.format(DTMMessageBundle.TOKEN_EMPTY_CLAIM_ERROR, claimDescription, claimName);
        throw new MalformedClaimException(message);
    }
}
