-- Applied on first use of the database; every statement may run again.
CREATE TABLE IF NOT EXISTS flx_user (
	user_id BIGINT AUTO_INCREMENT PRIMARY KEY,
	user_name VARCHAR(255) NOT NULL UNIQUE CHECK (user_name = LOWER(user_name)),
	first_name VARCHAR(255),
	last_name VARCHAR(255),
	email VARCHAR(255),
	password_hash VARCHAR(512),
	is_active BOOLEAN DEFAULT TRUE NOT NULL,
	login_failed_attempts INT DEFAULT 0 NOT NULL,
	password_expiry_date TIMESTAMP,
	two_factor_enabled BOOLEAN DEFAULT FALSE NOT NULL,
	two_factor_secret VARCHAR(255),
	last_login_time TIMESTAMP
);

-- API tokens: SHA-256 hex of the token.
CREATE TABLE IF NOT EXISTS flx_user_token (
	user_id BIGINT NOT NULL REFERENCES flx_user (user_id) ON DELETE CASCADE,
	token_hash VARCHAR(64) NOT NULL
);

CREATE TABLE IF NOT EXISTS flx_user_group (
	user_id BIGINT NOT NULL REFERENCES flx_user (user_id) ON DELETE CASCADE,
	group_name VARCHAR(255) NOT NULL,
	is_external BOOLEAN DEFAULT FALSE NOT NULL
);

CREATE TABLE IF NOT EXISTS flx_user_2fa_device (
	user_id BIGINT NOT NULL REFERENCES flx_user (user_id) ON DELETE CASCADE,
	fingerprint VARCHAR(1024),
	device_identification VARCHAR(1024)
);

-- Recovery codes and password reset tokens: SHA-256 hex.
CREATE TABLE IF NOT EXISTS flx_user_recovery_code (
	user_id BIGINT NOT NULL REFERENCES flx_user (user_id) ON DELETE CASCADE,
	code_hash VARCHAR(64) NOT NULL
);

CREATE TABLE IF NOT EXISTS flx_password_reset (
	user_id BIGINT NOT NULL REFERENCES flx_user (user_id) ON DELETE CASCADE,
	token_hash VARCHAR(64) NOT NULL,
	expiry_date TIMESTAMP NOT NULL
);

CREATE TABLE IF NOT EXISTS flx_server_registry (
	name VARCHAR(255) PRIMARY KEY,
	url VARCHAR(1024) NOT NULL
);

MERGE INTO flx_user (user_name, is_active) KEY (user_name) VALUES ('flex_internal_user', TRUE);
