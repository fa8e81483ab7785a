package app.section;

/**
 * Source of the section index for error-book entries. ErrorLabelDialog sends section index "0" for every
 * image while no provider is set; none is set anywhere in the app, so it declares no members.
 */
public interface SectionProvider {
}
