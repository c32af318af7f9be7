/*
 * Open class extending BaseEntity through its no-argument constructor and adding nothing.
 */
package app.model2

public open class ModelEntity : BaseEntity()
