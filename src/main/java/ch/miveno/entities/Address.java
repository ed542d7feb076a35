/*
 * Persists a person's postal address, with an optional title and birth date, as an ORMLite row,
 * each column mapped from one annotated field. Besides the plain accessors, clone gives a copy
 * whose database id is reset to 0, and isComplete checks the six text fields of name and location;
 * title and birth date play no part in that check.
 */
package ch.miveno.entities;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

import net.vplay.util.StringUtils;
import net.vplay.util.dao.entity.BaseEntity;

public class Address extends BaseEntity implements Cloneable {

    public enum Title {
        Mr, Ms
    }

    @DatabaseField
    private Title title;
    @DatabaseField
    private String firstName;
    @DatabaseField
    private String lastName;
    @DatabaseField
    private String street;
    @DatabaseField
    private String postalCode;
    @DatabaseField
    private String city;
    @DatabaseField
    private String countryIsoCode;
    @DatabaseField
    private Date birthDate;

    /**
     * ORMLite builds instances through this no-argument constructor when reading rows, so it must
     * stay.
     */
    public Address() {
    }

    /** A copy that is stored as a row of its own. */
    @Override
    public Address clone() {
        try {
            // Object.clone copies fields shallowly: strings are immutable, but the copy shares the
            // same Date object for birthDate, so mutating that Date changes both addresses.
            Address copy = (Address) super.clone();
            copy.setDbId(0);
            return copy;
        } catch (CloneNotSupportedException e) {
            // This cannot happen while the class implements Cloneable; wrapping it spares callers
            // a checked exception.
            throw new IllegalStateException(e);
        }
    }

    /** Complete when the name, street, postal code, city and country are all given. */
    public boolean isComplete() {
        // Checks run left to right and stop at the first field StringUtils.isEmpty reports as
        // empty; title and birthDate are never checked.
        return !StringUtils.isEmpty(firstName) && !StringUtils.isEmpty(lastName) && !StringUtils.isEmpty(street)
                && !StringUtils.isEmpty(postalCode) && !StringUtils.isEmpty(city)
                && !StringUtils.isEmpty(countryIsoCode);
    }

    public Title getTitle() {
        return title;
    }

    public void setTitle(Title title) {
        this.title = title;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountryIsoCode() {
        return countryIsoCode;
    }

    public void setCountryIsoCode(String countryIsoCode) {
        this.countryIsoCode = countryIsoCode;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }
}
