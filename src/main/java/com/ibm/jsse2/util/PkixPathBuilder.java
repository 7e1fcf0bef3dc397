/*
 * Decides whether an X.509 certificate chain is trusted, checking it against a fixed set of
 * trusted certificates with the standard PKIX validator and path builder. crlBuildChain is the
 * entry point. It walks the supplied chain in order: if it reaches a trusted certificate, the part
 * before it is validated; if the issuer order breaks, a path builder assembles a path instead; if
 * the top certificate's issuer is trusted, the whole chain is validated. Validation and building
 * both return the path with the trust anchor's certificate appended. Each call clones the shared
 * builderParams, so per-call settings never touch it, while pathLength records the length of the
 * last chain handed to the validator.
 */
package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;
import com.ibm.security.util.AlgorithmConstraints;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Validates certificate chains against a set of trusted certificates using
 * the PKIX certificate path validator and builder.
 */
public final class PkixPathBuilder extends CertPathProcessor
{
    /**
     * Constant true, so the guard in crlBuildChain only rejects null or empty chains.
     */
    private static final boolean enabled = true;

    /**
     * Either the caller's own Set, kept by reference, or a HashSet built from the caller's
     * collection.
     */
    private final Set<X509Certificate> trustedCerts;
    private final PKIXBuilderParameters      builderParams;
    /**
     * Stays -1 until validateChain runs and is not updated by buildPath or by the early
     * single-certificate return.
     */
    private int pathLength = -1;
    private final CertificateFactory certFactory;
    /**
     * When false, verifyWithAnyKey accepts a certificate without checking its signature.
     */
    private boolean verifySignatures = false;
    /**
     * Groups trusted public keys by subject name, so that a certificate with a trusted subject and
     * key matches even when it is not an equal certificate object.
     */
    private final Map<X500Principal, List<PublicKey>> keysBySubject;

    /**
     * Lookup table for every algorithm, provider, type and message string used below, filled once
     * by the static block.
     */
    private static final String[] STRINGS;

    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
        String[] decoded = new String[encoded.length];

        // Each entry is XORed character by character with a repeating five-value key, and the
        // result is interned.
        for (int index = 0; index < encoded.length; index++) {
            char[] data = encoded[index].toCharArray();

            // Each character is XORed with a five-character key.
            for (int i = 0; i < data.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:     key = 0x6c; break;
                    case 1:     key = 0x48; break;
                    case 2:     key = 0x7e; break;
                    case 3:     key = 0x14; break;
                    default:    key = 0x57; break;
                }

                data[i] = (char) (data[i] ^ key);
            }

            decoded[index] = new String(data).intern();
        }

        STRINGS = decoded;
    }

    /**
     * Wraps each trusted certificate in a TrustAnchor with no name constraints.
     * PKIXBuilderParameters rejects an empty anchor set, which here becomes a RuntimeException.
     */
    PkixPathBuilder(final String alg, Collection<X509Certificate> trustedCerts)
    {
        super(STRINGS[1], alg);
        if (trustedCerts instanceof Set)
        {
         this.trustedCerts = (Set<X509Certificate>) trustedCerts;
        }
        else
        {
            this.trustedCerts = new HashSet<X509Certificate>(trustedCerts);
        }
        Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();

        for (X509Certificate cert : trustedCerts)
        {
            anchors.add(new TrustAnchor(cert, null));
        }

        try    
        {
            this.builderParams = new PKIXBuilderParameters(anchors, null);
        }
        catch (InvalidAlgorithmParameterException iape)
        {
            throw new RuntimeException(STRINGS[8]+iape.toString(),iape);
        }

        // Revocation checking is always switched off for parameters built by this constructor,
        // whatever alg is.
        disableRevocation(alg);
        
        // Several certificates may share a subject, so each subject keeps a list of keys;
        // duplicates are not removed.
        keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
        for (X509Certificate cert : trustedCerts)
        {
            X500Principal subject = cert.getSubjectX500Principal();
            List<PublicKey> keys;
            if(keysBySubject.containsKey(subject))
            {
              keys = keysBySubject.get(subject);
            }
            else
            {
              keys = new ArrayList<PublicKey>();
              keysBySubject.put(subject, keys);
            }
            keys.add(cert.getPublicKey());
        }
        
        try {
          this.certFactory = CertificateFactory.getInstance(STRINGS[0]);
          }
        catch(CertificateException ce) {
          throw new RuntimeException(STRINGS[2], ce);
        }

        // Signature checking is on only for one specific algorithm name.
        verifySignatures = alg.equals(STRINGS[3]);
          
    }

    /**
     * Anchors given only as name and key add nothing to trustedCerts or keysBySubject, but they
     * stay in builderParams and can still anchor a validated path. The caller's revocation setting
     * is left as it is.
     */
    PkixPathBuilder(final String alg, PKIXBuilderParameters builderParams)
    {
        super(STRINGS[1], alg);
        this.trustedCerts = new HashSet<X509Certificate>();
        for (final TrustAnchor anchor : builderParams.getTrustAnchors())
        {
            X509Certificate cert = anchor.getTrustedCert();
            if (cert != null)
              {
              this.trustedCerts.add(cert);
              }
        }
        // Stored by reference, so later changes the caller makes to these parameters reach this
        // object.
        this.builderParams = builderParams;
        keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
        for (X509Certificate cert : this.trustedCerts)
        {
            X500Principal subject = cert.getSubjectX500Principal();
            List<PublicKey> keys;
            if(keysBySubject.containsKey(subject))
              {
                keys = keysBySubject.get(subject);
              }
              else
              {
                keys = new ArrayList<PublicKey>();
                keysBySubject.put(subject, keys);
              }
              keys.add(cert.getPublicKey());
        }

        try
        {
            this.certFactory = CertificateFactory.getInstance(STRINGS[0]);
        }
        catch(CertificateException ce)
        {
            throw new RuntimeException(STRINGS[2], ce);
        }
        verifySignatures = alg.equals(STRINGS[3]);
        
    }

    @Override
    public Collection getTrustedCertificates()
    {
        return this.trustedCerts;
    }

    public int getPathLength()
    {
        return pathLength;
    }

    private void disableRevocation(String alg)
    {
        builderParams.setRevocationEnabled(false);
    }

    public PKIXBuilderParameters getBuilderParameters()
    {
        return builderParams;
    }

    @Override
    X509Certificate[] crlBuildChain(X509Certificate[] bundle,
      Collection<X509Certificate> interCerts, AlgorithmConstraints algConstraints,
      Object context) throws CertificateException
    {
        // Returns the trusted chain with its anchor certificate last. It throws ValidatorException
        // (or CertificateException for an empty chain) when no trust can be established.
        PKIXBuilderParameters pkixParams;
    
        if(!enabled || bundle == null || bundle.length == 0)
        {
          throw new CertificateException(STRINGS[9]);
        }
          
        // The clone receives the checker, target, cert store, anchors and date added below, so
        // builderParams stays reusable across calls.
        pkixParams = (PKIXBuilderParameters)builderParams.clone();
        if(algConstraints != null)
        {
            pkixParams.addCertPathChecker(new AlgorithmChecker(algConstraints));
        }

        // Holds the issuer of the previous certificate; the next certificate's subject must match
        // it for the chain to count as ordered.
        X500Principal prevSubject = null;

        // Find the first certificate of the chain that is trusted.
        for (int i=0; i<bundle.length; i++)
        {
            X509Certificate cert = bundle[i];
            X500Principal subject = cert.getSubjectX500Principal();

            // The chain is not in issuer order; let the builder assemble a path.
            if (i != 0 && !subject.equals(prevSubject))
            {
                return buildPath(bundle, interCerts, pkixParams);
            }

            // Example: for [leaf, inter, root] with inter trusted, i=0 fails this test and records
            // the leaf's issuer. At i=1 inter's subject matches it and inter is trusted, so [leaf]
            // is validated and [leaf, inter-anchor] is returned.
            if (trustedCerts.contains(cert) || 
                    keysBySubject.containsKey(subject) && 
                        keysBySubject.get(subject).contains(cert.getPublicKey()))
            {
                // A trusted first certificate is returned alone, with no validation and no change
                // to pathLength.
                if (i == 0)
                {
                    return new X509Certificate[] { bundle[0] };
                }

                X509Certificate[] tmpBundle = new X509Certificate[i];
                System.arraycopy(bundle, 0, tmpBundle, 0, i);   
                return validateChain(tmpBundle, pkixParams);
            }
            // Reached only for untrusted certificates. If the loop ends, every link was ordered
            // and none was trusted.
            prevSubject = cert.getIssuerX500Principal();
        }
            
        // Check whether the last certificate is issued by a trusted subject.
        X509Certificate topCert = bundle[bundle.length-1];
        X500Principal topIssuer = topCert.getIssuerX500Principal();
        X500Principal topSubject = topCert.getSubjectX500Principal();
        // A self-issued top certificate is skipped here, since its issuer being a trusted subject
        // would only mean it names itself.
        if(keysBySubject.containsKey(topIssuer) 
              && !topIssuer.equals(topSubject))
        {
            if(verifyWithAnyKey(keysBySubject.get(topIssuer), topCert))
            {
                return validateChain(bundle, pkixParams);
            }
        } 
        // With signature checking on, an untrusted chain can never succeed: a failing validation
        // throws its own exception, and a passing one still ends in NO_TRUST_ANCHOR.
        if(verifySignatures)
        {
            // Validate the chain against its own last certificate as anchor;
            // the chain is still not anchored in a trusted certificate.
            if (bundle.length > 1)
            {
                X509Certificate[] tmpBundle = new X509Certificate[bundle.length-1];
                System.arraycopy(bundle, 0, tmpBundle, 0, tmpBundle.length);

                try
                {
                    pkixParams.setTrustAnchors(Collections.singleton
                      (new TrustAnchor(bundle[bundle.length-1], null)));
                }
                catch (InvalidAlgorithmParameterException iape)
                {
                    throw new CertificateException(iape);
                }
                    
                validateChain(tmpBundle, pkixParams);
            }

            throw new ValidatorException(ValidatorException.NO_TRUST_ANCHOR);
        }
        // Without signature checking, the builder gets a last chance to find a path to a trusted
        // anchor through the bundle and intermediates.
        return buildPath(bundle, interCerts, pkixParams);
    }

    /**
     * Returns true as soon as one key verifies the signature; a failure with one key just moves on
     * to the next. An empty list gives false.
     */
    private boolean verifyWithAnyKey(List<PublicKey> keys, X509Certificate cert)
    {
        if(verifySignatures)
        {
          for(PublicKey k : keys)
            {
              try 
              {
                cert.verify(k);
                return true;
              }
              catch(Exception e) {}
          }
          return false;
        } 
        else
        {
            return true;
        }
    }

    /**
     * Example: a path of two certificates yields an array of three, with the anchor's certificate
     * in the last slot. An anchor given only as name and key causes a ValidatorException.
     */
    private static X509Certificate[] appendTrustAnchor(CertPath certPath,
      TrustAnchor trustAnchor) throws CertificateException
    {
        List<X509Certificate> certs = (List<X509Certificate>) certPath.getCertificates();
        X509Certificate[] chain = new X509Certificate[certs.size()+1];
        // The array has one spare slot, so toArray fills it in place and leaves the last element
        // for the anchor.
        certs.toArray(chain);

        X509Certificate foundTrustedCert = trustAnchor.getTrustedCert();
        if(foundTrustedCert == null)
        {
          throw new ValidatorException(STRINGS[4]);
        }
        chain[chain.length-1] = foundTrustedCert;
        return chain;
    }  
    
    /**
     * Only changes the check date when the inherited validationDate is set; otherwise the
     * parameters keep their own date.
     */
    private void applyDate(PKIXBuilderParameters pkixParams)
    {
      if(validationDate != null) 
      {
        pkixParams.setDate(validationDate);
      }
    }   

    private X509Certificate[] validateChain(X509Certificate[] bundle,
      PKIXBuilderParameters pkixParams) throws CertificateException
    {
        try
        {
            applyDate(pkixParams);
            
            CertPathValidator validator =
                CertPathValidator.getInstance(STRINGS[1], STRINGS[6]);
            
            CertPath certPath = certFactory.generateCertPath(Arrays.asList(bundle));

            // Set before validate, so it keeps this length even if validation then fails.
            pathLength = bundle.length;
            PKIXCertPathValidatorResult r = (PKIXCertPathValidatorResult)validator.validate(certPath, pkixParams);
                        
            // The validator's path excludes the anchor, so the anchor certificate is appended to
            // give the full chain.
            return appendTrustAnchor(certPath, r.getTrustAnchor());
        }
        catch (GeneralSecurityException gse)
        {
            throw new ValidatorException(STRINGS[10]+gse.toString(),gse);
        }
    }

    private X509Certificate[] buildPath(X509Certificate[] bundle,
      Collection<X509Certificate> interCerts, PKIXBuilderParameters pkixParams)
      throws CertificateException
    { 
        try
        {
            applyDate(pkixParams);
            
            // The path must end at the first certificate of the chain.
            X509CertSelector targetSelector = new X509CertSelector();
            // Matches the exact first certificate, so the built path must end at the peer's own
            // certificate.
            targetSelector.setCertificate(bundle[0]);
            pkixParams.setTargetCertConstraints(targetSelector);
            
            // The bundle and any extra intermediates go into one collection store, from which the
            // builder may pick certificates in any order.
            Collection<X509Certificate> certSet = new ArrayList<X509Certificate>();
            certSet.addAll(Arrays.asList(bundle));
            if (interCerts != null)    
            {
                certSet.addAll(interCerts);
            }
             
            // Added to the per-call clone, so stores do not pile up on builderParams over repeated
            // calls.
            pkixParams.addCertStore(CertStore.getInstance(STRINGS[5], new CollectionCertStoreParameters(certSet),
              STRINGS[6]));

            CertPathBuilder pathBuilder = CertPathBuilder.getInstance(STRINGS[1], STRINGS[6]);
            // Builder failures, including when no path to an anchor is found, are wrapped into a
            // ValidatorException below.
            PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult)pathBuilder.build(pkixParams);
            return appendTrustAnchor(result.getCertPath(),  result.getTrustAnchor());       
        }
        catch (GeneralSecurityException gse)
        {
            throw new ValidatorException(STRINGS[7]+gse.toString(),gse);
        }
    }
}
