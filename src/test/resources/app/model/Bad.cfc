<cfcomponent persistent="true">
</cfcomponent>
