/*
 * Holds one variable binding, an OID name with an AsnObject value; the value starts as an AsnNull
 * until one is set.
 */
package ca.telsatra.snmp.Core;

/**
 * Object that contains a name/value pair where the name
 * is an OID and the value is an AsnObject.
 */

public class AsnNameValuePair
{
    private AsnOID name = null;
    private AsnObject value = new AsnNull();

    public AsnNameValuePair()
    {
    }

    /**
     * Copies the references, so both pairs share the same name and value objects.
     */
    public AsnNameValuePair(AsnNameValuePair nvp)
    {
        name = nvp.name;
        value = nvp.value;
    }

    public AsnNameValuePair(String oid)
    {
        name = new AsnOID(oid);
        value = new AsnNull();
    }

    public AsnNameValuePair(String oid,
                            AsnObject value)
    {
        name = new AsnOID(oid);
        this.value = value;
    }

    public AsnOID getName()
    {
        return(name);
    }

    public AsnObject getValue()
    {
        return(value);
    }

    /**
     * Expects element 0 of varPack to be an AsnOID and element 1 the value, and returns that
     * value.
     */
    public Object setData(AsnSequence varPack)
    {
        name = (AsnOID) varPack.getObj(0);
        value = varPack.getObj(1);
        return(value);
    }

    public void setName(AsnOID oid)
    {
        this.name = oid;
    }

    public void setValue(AsnObject value)
    {
        this.value = value;
    }

    /**
     * Requires a name; the no-argument constructor leaves it null.
     */
    public String toString()
    {
        return(new StringBuffer().append(name.toString()).append(": ").
                 append(value.toString()).toString());
    }
}
