<cfcomponent persistent="true" indexable="true" extends="Item">
    <cfproperty name="format" ormtype="string" indexable="true" indexstore="yes">
</cfcomponent>
