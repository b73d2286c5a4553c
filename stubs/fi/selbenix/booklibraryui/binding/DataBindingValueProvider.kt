// Stand-in for the SDK's book library UI (fi.selbenix.booklibraryui, outside this program): the types Richie and SdkFactory name.
package fi.selbenix.booklibraryui.binding

interface DataBindingValueProvider {
    interface Fonts

    interface Colors
}
